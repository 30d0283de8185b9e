/*
 * Formats a float array as text, for example [ 1.0, 2.0 ]; an empty array gives [  ].
 */
package photos.eyeq.xcrop.ktx

@Suppress("NOTHING_TO_INLINE")
internal fun FloatArray.string(): String {
    var text = "[ "
    forEach {
        text += "${it}, "
    }
    return text.dropLast(if (isEmpty()) 0 else 2) + " ]"
}
