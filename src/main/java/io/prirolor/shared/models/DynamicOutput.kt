/*
 * Holds three float arrays and compares them by element contents; equal contents give equal
 * objects and equal hash codes.
 */
package io.prirolor.shared.models

data class DynamicOutput(var globalMap: FloatArray, var localMap: FloatArray, var fusionMap: FloatArray) {
    /**
     * Default array equality compares references, so contentEquals is needed. Because fields and
     * arrays are mutable, changing them after hashing changes hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DynamicOutput

        if (!globalMap.contentEquals(other.globalMap)) return false
        if (!localMap.contentEquals(other.localMap)) return false
        if (!fusionMap.contentEquals(other.fusionMap)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = globalMap.contentHashCode()
        result = 31 * result + localMap.contentHashCode()
        result = 31 * result + fusionMap.contentHashCode()
        return result
    }
}
