/*
 * Helpers for flat corner arrays: an all-zero array counts as invalid, and cornersString labels
 * four x,y pairs, truncating each value with toInt.
 */
package photos.eyeq.crop.ktx

val FloatArray.isInvalid: Boolean get() = all { it == 0f }

val FloatArray.isValid: Boolean get() = !isInvalid

/**
 * The array needs at least eight entries, or indexing throws.
 */
fun FloatArray.cornersString() = "lt:" + this[0].toInt().toString() + ":" +
        this[1].toInt().toString() + " " +
        "rt:" + this[2].toInt().toString() + ":" +
        this[3].toInt().toString() + " " +
        "rb:" + this[4].toInt().toString() + ":" +
        this[5].toInt().toString() + " " +
        "lb:" + this[6].toInt().toString() + ":" +
        this[7].toInt().toString()
