/*
 * Holds a face box and eye coordinates, all zero until set.
 */
package photos.eyeq.pfcsdk.perfectlyclear

class FaceInfo {
    var faceHeight = 0
    var faceLeft = 0
    var faceTop = 0
    var faceWidth = 0
    var leftEyeX = 0
    var leftEyeY = 0
    var rightEyeX = 0
    var rightEyeY = 0
}
