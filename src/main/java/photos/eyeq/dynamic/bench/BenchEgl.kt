/*
 * Immutable set of four stage durations, all required when constructed.
 */
package photos.eyeq.dynamic.bench

data class BenchEgl(
    val textureTime: Long,
    val renderTime: Long,
    val readTime: Long,
    val releaseTime: Long,
)
