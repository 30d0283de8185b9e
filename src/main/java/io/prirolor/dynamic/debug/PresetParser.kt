/*
 * Reads an XML document whose root holds profile elements, each with uid and mapto integer
 * children, into a map from uid to mapto. createParser leaves the parser on the root start tag,
 * and parse walks the root's children, handing each profile to readProfile, which reads its fields
 * with readText; every other element goes to skip.
 */
package io.prirolor.dynamic.debug

import android.util.Xml
import java.io.IOException
import java.io.InputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal object PresetParser {

    /**
     * Returns an empty map when the root has no profile children; a repeated uid keeps the later
     * profile's target.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(stream: InputStream): Map<Int, Int> {
        val parser = createParser(stream)
        val result: MutableMap<Int, Int> = HashMap()

        // Each helper returns with the parser on its element's END_TAG, so this loop ends only at
        // the root's own END_TAG.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            when (parser.name) {
                "profile" -> {
                    val (uid, mapTo) = readProfile(parser)
                    // A missing field stays -1, so for example a profile with uid 10 and no mapto
                    // is dropped.
                    if (uid != mapTo && uid != -1 && mapTo != -1) {
                        result[uid] = mapTo // filters out redundant mapping
                    }
                }

                else -> skip(parser)
            }
        }

        return result
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readProfile(parser: XmlPullParser): Pair<Int, Int> {
        parser.require(XmlPullParser.START_TAG, null, "profile")

        var uid = -1
        var mapTo = -1

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                continue
            }

            val name = parser.name
            when (name) {
                "uid" -> uid = readText(parser, "uid")
                "mapto" -> mapTo = readText(parser, "mapto")

                else -> skip(parser)
            }
        }

        return Pair(uid, mapTo)
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun readText(parser: XmlPullParser, field: String): Int {
        parser.require(XmlPullParser.START_TAG, null, field)

        var text = ""
        // An empty element never reaches TEXT and leaves text empty, so toInt below throws
        // NumberFormatException, as it also does for non-numeric text or a number padded with
        // whitespace.
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.text
            parser.nextTag()
        }

        parser.require(XmlPullParser.END_TAG, null, field)
        return text.toInt()
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun skip(parser: XmlPullParser) {
        if (parser.eventType != XmlPullParser.START_TAG) throw IllegalStateException()
        var depth = 1
        // Counts nested start and end tags so the whole subtree is consumed, ending on the skipped
        // element's END_TAG.
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun createParser(stream: InputStream): XmlPullParser {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(stream, null)

        // moves to the root tag; parse then walks its children
        parser.nextTag()
        return parser
    }

    private fun getEvent(event: Int): String {
        return when (event) {
            XmlPullParser.START_TAG -> "START_TAG"
            XmlPullParser.END_TAG -> "END_TAG"
            XmlPullParser.TEXT -> "TEXT"
            else -> "Unknown: $event"
        }
    }
}
