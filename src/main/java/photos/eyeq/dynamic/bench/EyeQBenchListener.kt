/*
 * Timing callbacks; only onDynamic must be implemented, the others default to doing nothing.
 */
package photos.eyeq.dynamic.bench

interface EyeQBenchListener {
    fun onEgl(bench: BenchEgl) {}
    fun onDynamic(bench: BenchDynamic)
    fun onDeflicker(consumeTime: Long) {}
}
