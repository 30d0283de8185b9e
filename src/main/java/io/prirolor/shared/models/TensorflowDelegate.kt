/*
 * Enumerates three selectable delegate choices: CPU, GPU and NNAPI.
 */
package io.prirolor.shared.models

enum class TensorflowDelegate {
    CPU, GPU, NNAPI
}
