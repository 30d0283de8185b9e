/*
 * Two-value choice of processing target, CPU or GPU.
 */
package photos.eyeq.dynamic.model

enum class TensorflowDelegate {
    CPU, GPU
}
