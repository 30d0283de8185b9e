/*
 * Gives typed access to six child views of R.layout.item_preset, a layout rooted in a
 * ConstraintLayout: two ShapeableImageViews, a card, a TextView, a plain View and an ImageView. A
 * binding is created through inflate, which builds the view tree, or directly through bind when
 * the tree already exists. bind is the only caller of the private constructor. It fails fast on
 * the first id it cannot find, checking adjust, divider, img_card, preset_name, preview and
 * pro_label in that order.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import io.prirolor.dynamic.R;

public final class ItemPresetBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView adjust;

  /**
   * Typed only as View, so a view of any class under the divider id satisfies bind.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final MaterialCardView imgCard;

  @NonNull
  public final TextView presetName;

  @NonNull
  public final ShapeableImageView preview;

  @NonNull
  public final ImageView proLabel;

  /**
   * Stores references that are already validated; no lookups or null checks happen here.
   */
  private ItemPresetBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView adjust, @NonNull View divider,
      @NonNull MaterialCardView imgCard, @NonNull TextView presetName,
      @NonNull ShapeableImageView preview, @NonNull ImageView proLabel) {
    this.rootView = rootView;
    this.adjust = adjust;
    this.divider = divider;
    this.imgCard = imgCard;
    this.presetName = presetName;
    this.preview = preview;
    this.proLabel = proLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPresetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_preset, parent, false);
    if (attachToParent) {
      // Adds root as the last child of parent; when attachToParent is true, parent must not be
      // null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPresetBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.adjust;
      ShapeableImageView adjust = ViewBindings.findChildViewById(rootView, id);
      if (adjust == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.img_card;
      MaterialCardView imgCard = ViewBindings.findChildViewById(rootView, id);
      if (imgCard == null) {
        break missingId;
      }

      id = R.id.preset_name;
      TextView presetName = ViewBindings.findChildViewById(rootView, id);
      if (presetName == null) {
        break missingId;
      }

      id = R.id.preview;
      ShapeableImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // The order matters for the error text: if both preview and pro_label are missing, the
      // message names preview, because the block is left at the first failure.
      id = R.id.pro_label;
      ImageView proLabel = ViewBindings.findChildViewById(rootView, id);
      if (proLabel == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; the cast needs the inflated root to be a
      // ConstraintLayout.
      return new ItemPresetBinding((ConstraintLayout) rootView, adjust, divider, imgCard,
          presetName, preview, proLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Replaces a plain null with a descriptive NullPointerException, e.g. one naming
    // io.prirolor.dynamic:id/preset_name when that id is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
