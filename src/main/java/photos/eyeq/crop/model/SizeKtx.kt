/*
 * Holds a mutable integer width and height that travels through an Android Parcel as two ints,
 * width first; a size is valid only when both sides are positive, so 0 x 5 is invalid.
 */
package photos.eyeq.crop.model

import android.os.Parcel
import android.os.Parcelable

data class SizeKtx(
    var width: Int = 0,
    var height: Int = 0
) : Parcelable {

    val isValid get() = width > 0 && height > 0

    val isInvalid get() = !isValid

    fun set(
        width: Int,
        height: Int
    ) {
        this.width = width
        this.height = height
    }

    override fun toString(): String {
        return "$width x $height"
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(width)
        out.writeInt(height)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SizeKtx> {
            // Reads in the same order writeToParcel writes.
            override fun createFromParcel(source: Parcel) = SizeKtx(source.readInt(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<SizeKtx>(size)
        }
    }
}
