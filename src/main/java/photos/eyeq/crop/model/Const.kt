/*
 * Four corners stored as x,y pairs need eight floats.
 */
package photos.eyeq.crop.model

object Const {
    const val POINTS_SIZE = 8
}
