/*
 * A size is valid only when both width and height are strictly positive.
 */
package photos.eyeq.crop.ktx

import android.util.SizeF

val SizeF.isValid: Boolean get() = width > 0 && height > 0

val SizeF.isInvalid: Boolean get() = !isValid
