/*
 * Holds the three model output arrays and an optional lut buffer. equals and hashCode are
 * overridden because the data-class defaults would compare the arrays by reference rather than by
 * content.
 */
package photos.eyeq.dynamic.model

import java.nio.FloatBuffer

data class DynamicOutputs(
    var global: FloatArray,
    var local: FloatArray,
    var fusion: FloatArray,
    var lut: FloatBuffer? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DynamicOutputs

        if (!global.contentEquals(other.global)) return false
        if (!local.contentEquals(other.local)) return false
        if (!fusion.contentEquals(other.fusion)) return false
        // FloatBuffer equality compares only the remaining elements, so the buffer's position
        // changes both this result and hashCode.
        if (lut != other.lut) return false

        return true
    }

    override fun hashCode(): Int {
        var result = global.contentHashCode()
        result = 31 * result + local.contentHashCode()
        result = 31 * result + fusion.contentHashCode()
        result = 31 * result + (lut?.hashCode() ?: 0)
        return result
    }
}
