package io.prirolor.shared.preview.model

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class TextureRotationUtilTest {
    @Test
    fun coordinatesTurnAndFlip() {
        val normal = TextureRotationUtil.getRotation(TextureRotation.NORMAL, false, false)
        assertArrayEquals(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f), normal, 0f)
        // 90 degrees: the bottom-left vertex takes what was the bottom-right one's texel.
        assertArrayEquals(floatArrayOf(1f, 1f, 1f, 0f, 0f, 1f, 0f, 0f), TextureRotationUtil.getRotation(TextureRotation.ROTATION_90, false, false), 0f)
        // Flipping both ways equals turning by 180 degrees.
        assertArrayEquals(
            TextureRotationUtil.getRotation(TextureRotation.ROTATION_180, false, false),
            TextureRotationUtil.getRotation(TextureRotation.NORMAL, true, true), 0f
        )
        assertArrayEquals(floatArrayOf(1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f), TextureRotationUtil.getRotation(TextureRotation.NORMAL, true, false), 0f)
        // Each call gives a fresh array.
        normal[0] = 9f
        assertArrayEquals(floatArrayOf(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f), TextureRotationUtil.getRotation(TextureRotation.NORMAL, false, false), 0f)
    }
}
