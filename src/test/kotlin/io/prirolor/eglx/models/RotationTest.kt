/*
 * Checks that Rotation.fromInt reduces degrees modulo 360, maps -90 to 270, and gives NORMAL for
 * 45.
 */
package io.prirolor.eglx.models

import org.junit.Assert.assertEquals
import org.junit.Test

class RotationTest {
    @Test
    fun fromIntTurnsDegreesModulo360() {
        assertEquals(Rotation.ROTATION_90, Rotation.fromInt(90))
        assertEquals(Rotation.NORMAL, Rotation.fromInt(90 + 270))
        assertEquals(Rotation.ROTATION_180, Rotation.fromInt(540))
        assertEquals(Rotation.ROTATION_270, Rotation.fromInt(-90))
        assertEquals(Rotation.NORMAL, Rotation.fromInt(45))
    }
}
