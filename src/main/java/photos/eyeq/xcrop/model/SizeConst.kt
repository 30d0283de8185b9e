/*
 * Named integer sizes for matrix, corner, indent and center arrays.
 */
package photos.eyeq.xcrop.model

object SizeConst {
    const val MATRIX_SIZE = 9
    const val CORNERS_SIZE = 8
    const val INDENTS_SIZE = 4
    const val CENTER_SIZE = 2
}
