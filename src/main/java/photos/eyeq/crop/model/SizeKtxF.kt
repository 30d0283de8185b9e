/*
 * Float counterpart of the integer size holder, with value equality on both sides and Parcel
 * support that writes width then height as floats. Sides change only through the two set
 * overloads.
 */
package photos.eyeq.crop.model

import android.os.Parcel
import android.os.Parcelable

class SizeKtxF(
    width: Float = 0F,
    height: Float = 0F
) : Parcelable {

    var width: Float = width
        private set

    var height: Float = height
        private set

    val isValid get() = width > 0 && height > 0

    val isInvalid get() = !isValid

    fun set(
        width: Float,
        height: Float
    ) {
        this.width = width
        this.height = height
    }

    /**
     * The Int overload widens each side to Float, so set(3, 2) stores 3.0 x 2.0.
     */
    fun set(
        width: Int,
        height: Int
    ) {
        this.width = width.toFloat()
        this.height = height.toFloat()
    }

    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }
        if (this === other) {
            return true
        }
        if (other is SizeKtxF) {
            return width == other.width && height == other.height
        }
        return false
    }

    override fun hashCode(): Int {
        // XOR of the raw float bit patterns, so swapped sizes such as 2 x 3 and 3 x 2 share a hash
        // while still comparing unequal.
        return width.toBits() xor height.toBits()
    }

    override fun toString(): String {
        return width.toString() + " x " + height
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeFloat(width)
        parcel.writeFloat(height)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<SizeKtxF> {
        override fun createFromParcel(parcel: Parcel): SizeKtxF {
            return SizeKtxF(parcel.readFloat(), parcel.readFloat())
        }

        override fun newArray(size: Int): Array<SizeKtxF?> {
            return arrayOfNulls<SizeKtxF>(size)
        }
    }
}
