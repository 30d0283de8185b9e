/*
 * Enumerates AI scene choices, each with a numeric id, a display string resource and a drawable,
 * and makes them Parcelable. A scene is parceled by its constant name alone and restored with
 * valueOf, so the id plays no part in parceling.
 */
package io.prirolor.dynamic.pfc.params

import android.os.Parcel
import android.os.Parcelable
import io.prirolor.dynamic.R

enum class AiScene(val id: Int,
                   val nameRes: Int,
                   val icon: Int) : Parcelable {

    /**
     * Ids are neither contiguous nor in declaration order: Original is 0, but Auto, declared
     * second, is 60. Ordinal and id must not be used in place of each other.
     */
    Original(0, R.string.scene_original, R.drawable.scene_none),
    Auto(60, R.string.scene_auto, R.drawable.scene_auto),

    Landscape(51, R.string.scene_landscape, R.drawable.scene_landscape),
    Night(53, R.string.scene_night, R.drawable.scene_night),
    Winter(52, R.string.scene_winter, R.drawable.scene_winter),

    People(1, R.string.scene_people, R.drawable.scene_people),
    AtNight(9, R.string.scene_at_night, R.drawable.scene_at_night),
    WhiteBackground(8, R.string.scene_white_background, R.drawable.scene_white_background),
    Newborn(2, R.string.scene_newborn, R.drawable.scene_newborn),

    Animals(57, R.string.scene_animals, R.drawable.scene_animals),
    Food(58, R.string.scene_food, R.drawable.scene_food_n_drinks),
    Flowers(59, R.string.scene_flowers, R.drawable.scene_flowers),

    Underwater(91, R.string.scene_underwater, R.drawable.scene_underwater),
    BlackAndWhite(100, R.string.scene_black_n_white, R.drawable.scene_black_n_white);

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AiScene> = object : Parcelable.Creator<AiScene> {

            override fun createFromParcel(parcel: Parcel): AiScene {
                // valueOf throws IllegalArgumentException for any string that is not a constant
                // name, so a renamed constant cannot read parcels written under its old name.
                return valueOf(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<AiScene?> {
                return arrayOfNulls(size)
            }
        }
    }
}
