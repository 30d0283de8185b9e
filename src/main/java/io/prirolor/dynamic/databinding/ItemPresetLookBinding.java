/*
 * Resolves four child views of R.layout.item_preset_look (divider, img_card, name and preview) and
 * exposes them as public final fields beside the ConstraintLayout root. inflate builds the layout
 * and hands its root to bind, and bind can also be called on a root inflated elsewhere. A missing
 * child makes bind throw instead of returning a binding with a null field.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import io.prirolor.dynamic.R;

public final class ItemPresetLookBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View divider;

  @NonNull
  public final MaterialCardView imgCard;

  @NonNull
  public final TextView name;

  @NonNull
  public final ShapeableImageView preview;

  /**
   * Reachable only from bind, which guarantees that all four arguments are non-null.
   */
  private ItemPresetLookBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @NonNull MaterialCardView imgCard, @NonNull TextView name,
      @NonNull ShapeableImageView preview) {
    this.rootView = rootView;
    this.divider = divider;
    this.imgCard = imgCard;
    this.name = name;
    this.preview = preview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPresetLookBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result is detached, and its root has no
    // parent-generated layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPresetLookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Keeping attachToRoot false makes the call return the new item root; with true it would
    // return parent, and bind would receive parent instead.
    View root = inflater.inflate(R.layout.item_preset_look, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPresetLookBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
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

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.preview;
      ShapeableImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      // Runs once every lookup has returned a view; the root cast requires a ConstraintLayout.
      return new ItemPresetLookBinding((ConstraintLayout) rootView, divider, imgCard, name,
          preview);
    }
    // Example: when name is absent, the message ends in io.prirolor.dynamic:id/name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
