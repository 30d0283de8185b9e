/*
 * Selects which filter PerfectlyClearRenderer.onDrawFrame draws with.
 */
package io.prirolor.shared.preview

enum class PfcFilterType {
    DEFAULT, DYNAMIC
}
