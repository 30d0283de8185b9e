/*
 * Builds the navigation directions the home screen uses to open other destinations. Each factory
 * in the companion returns a NavDirections, which pairs a fixed action id with a Bundle of
 * arguments. Actions without arguments use ActionOnlyNavDirections, and the Pro action is taken
 * from AppNavDirections. The private classes put their values into a fresh Bundle each time
 * arguments is read. Their equals and hashCode compare arrays by content rather than by reference.
 */
package io.prirolor.dynamic.ui.home

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.model.ItemMedia
import java.io.Serializable

/**
 * The private constructor means callers use only the companion factories; no instance of this
 * class is ever created.
 */
class HomeFragmentDirections private constructor() {
  companion object {
    fun actionSelectFolder(): NavDirections =
        ActionOnlyNavDirections(R.id.action_select_folder)

    fun actionCamera(): NavDirections = ActionOnlyNavDirections(R.id.action_camera)

    fun actionPreview(items: Array<ItemMedia>): NavDirections = ActionPreview(items = items)

    fun actionCropX(item: ItemMedia): NavDirections = ActionCropX(item = item)

    fun actionPlayer(uri: String): NavDirections = ActionPlayer(uri = uri)

    fun actionBatchPreview(items: Array<ItemMedia>): NavDirections =
        ActionBatchPreview(items = items)

    /**
     * The action id and arguments come from AppNavDirections, so this class does not set them.
     */
    fun actionPro(): NavDirections = AppNavDirections.actionPro()
  }

  /**
   * Carries the media array for the single preview; the array is stored as given, so later changes
   * to it show up in the Bundle built afterwards.
   */
  private data class ActionPreview(
    @Suppress("ArrayInDataClass")
    public val items: Array<ItemMedia>,
  ) : NavDirections {
    override val actionId: Int = R.id.action_preview

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The array is stored under the key "items", the name the receiving destination must look
        // up.
        result.putParcelableArray("items", this.items)
        return result
      }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as ActionPreview

      // contentEquals compares element by element, so two separately built arrays holding equal
      // items give equal directions.
      if (!items.contentEquals(other.items)) return false

      return true
    }

    override fun hashCode(): Int {
      // The hash comes from the array contents so that it agrees with equals; hashing the array
      // reference would break that for equal contents.
      var result = items.contentHashCode()
      return result
    }

    override fun toString(): String =
        "ActionPreview(items=${items.contentToString()})"
  }

  private data class ActionCropX(
    public val item: ItemMedia,
  ) : NavDirections {
    override val actionId: Int = R.id.action_crop_x

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The type is checked at runtime and Parcelable wins if ItemMedia is both; if it is
        // neither, reading arguments throws instead of building the Bundle.
        if (Parcelable::class.java.isAssignableFrom(ItemMedia::class.java)) {
          result.putParcelable("item", this.item as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(ItemMedia::class.java)) {
          result.putSerializable("item", this.item as Serializable)
        } else {
          throw UnsupportedOperationException(ItemMedia::class.java.name +
              " must implement Parcelable or Serializable or must be an Enum.")
        }
        return result
      }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as ActionCropX

      // Uses ItemMedia's own equals, so how two items compare depends on that class.
      if (item != other.item) return false

      return true
    }

    override fun hashCode(): Int {
      var result = item.hashCode()
      return result
    }

    override fun toString(): String =
        "ActionCropX(item=${item})"
  }

  private data class ActionPlayer(
    public val uri: String,
  ) : NavDirections {
    override val actionId: Int = R.id.action_player

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The uri is passed as a plain string under the key "uri".
        result.putString("uri", this.uri)
        return result
      }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as ActionPlayer

      if (uri != other.uri) return false

      return true
    }

    override fun hashCode(): Int {
      var result = uri.hashCode()
      return result
    }

    override fun toString(): String =
        "ActionPlayer(uri=${uri})"
  }

  /**
   * Same packing and content-based equality as ActionPreview, but sent with the batch preview
   * action id.
   */
  private data class ActionBatchPreview(
    @Suppress("ArrayInDataClass")
    public val items: Array<ItemMedia>,
  ) : NavDirections {
    override val actionId: Int = R.id.action_batch_preview

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putParcelableArray("items", this.items)
        return result
      }

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false

      other as ActionBatchPreview

      if (!items.contentEquals(other.items)) return false

      return true
    }

    override fun hashCode(): Int {
      var result = items.contentHashCode()
      return result
    }

    override fun toString(): String =
        "ActionBatchPreview(items=${items.contentToString()})"
  }
}
