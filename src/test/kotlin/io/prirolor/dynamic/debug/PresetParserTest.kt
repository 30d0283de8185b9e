/*
 * Checks that PresetParser reads each profile's uid and mapto pair from a profiles list; the
 * expected map leaves out uid 4, whose mapto equals its uid.
 */
package io.prirolor.dynamic.debug

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PresetParserTest {

    @Test
    fun everyProfileOfTheListIsRead() {
        val xml = "<profiles>\n <profile><uid>3</uid><mapto>7</mapto></profile>\n <profile><uid>4</uid><mapto>4</mapto></profile>\n" +
            " <profile><uid>5</uid><mapto>9</mapto></profile>\n</profiles>"
        assertEquals(mapOf(3 to 7, 5 to 9), PresetParser.parse(xml.byteInputStream()))
    }
}
