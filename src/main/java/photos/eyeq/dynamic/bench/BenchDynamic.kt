/*
 * Mutable holder of five stage durations, each zero until assigned.
 */
package photos.eyeq.dynamic.bench

data class BenchDynamic(
    var scaleTime: Long = 0,
    var readFromBitmap: Long = 0,
    var normalizeTime: Long = 0,
    var inferenceTime: Long = 0,
    var adjustTime: Long = 0
)
