/*
 * Describes one image or video in a gallery, tests it against a folder-and-type filter, and packs
 * itself into a Parcel. The Parcel constructor must read fields in exactly the order writeToParcel
 * writes them, or every later field shifts.
 */
package io.prirolor.dynamic.model

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Size

data class ItemMedia(
    val id: Long,
    val uri: Uri,
    val name: String,
    val size: Size,
    val folder: String,
    val type: MediaType,
    val date: Long,
    val duration: Long,
    val memorySize: Long,
    val extension: String,
    val isSelected: Boolean = false,
    val isLimited: Boolean = false
) : Parcelable {

    /**
     * The type is restored from its enum name, and each flag counts as true for any nonzero int.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readParcelable(ItemMedia::class.java.classLoader)!!,
        parcel.readString()!!,
        parcel.readSize()!!,
        parcel.readString()!!,
        MediaType.valueOf(parcel.readString()!!),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    fun matchFilter(filter: MediaFilter, recentFolder: String): Boolean {
        // With the recent folder, ALL passes any item, and recent with VIDEOS passes a VIDEO from
        // any folder; a named folder also requires this item's folder to equal it.
        if (filter.folder == recentFolder && filter.type == MediaFilterType.ALL) return true
        if (filter.folder != recentFolder && filter.folder != this.folder) return false
        if (filter.type == MediaFilterType.ALL) return true

        when(this.type) {
            MediaType.IMAGE -> {
                if (filter.type == MediaFilterType.IMAGES) return true
            }
            MediaType.VIDEO -> {
                if (filter.type == MediaFilterType.VIDEOS) return true
            }
        }
        return false
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeParcelable(uri, flags)
        parcel.writeString(name)
        parcel.writeSize(size)
        parcel.writeString(folder)
        parcel.writeString(type.name)
        parcel.writeLong(date)
        parcel.writeLong(duration)
        parcel.writeLong(memorySize)
        parcel.writeString(extension)
        parcel.writeInt(if (isSelected) 1 else 0)
        parcel.writeInt(if (isLimited) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Rebuilds an item through the Parcel constructor, while newArray only allocates empty slots.
     */
    companion object CREATOR : Parcelable.Creator<ItemMedia> {
        override fun createFromParcel(parcel: Parcel): ItemMedia {
            return ItemMedia(parcel)
        }

        override fun newArray(size: Int): Array<ItemMedia?> {
            return arrayOfNulls(size)
        }
    }
}
