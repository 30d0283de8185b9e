/*
 * Inflates the item_export layout and binds its root ConstraintLayout and seven descendant views
 * to public final fields; inflate delegates to bind, and bind is the only caller of the private
 * constructor. A missing id ends binding with a NullPointerException that names it.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.prirolor.dynamic.R;

public final class ItemExportBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icCheck;

  @NonNull
  public final ImageView icLocked;

  @NonNull
  public final ImageView icSaved;

  @NonNull
  public final CircularProgressIndicator imageLoader;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final MaterialCardView previewCard;

  /**
   * Typed as plain View, so any view class under preview_overlay satisfies the lookup; unlike the
   * other fields it can never fail with ClassCastException.
   */
  @NonNull
  public final View previewOverlay;

  private ItemExportBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icCheck,
      @NonNull ImageView icLocked, @NonNull ImageView icSaved,
      @NonNull CircularProgressIndicator imageLoader, @NonNull ImageView preview,
      @NonNull MaterialCardView previewCard, @NonNull View previewOverlay) {
    this.rootView = rootView;
    this.icCheck = icCheck;
    this.icLocked = icLocked;
    this.icSaved = icSaved;
    this.imageLoader = imageLoader;
    this.preview = preview;
    this.previewCard = previewCard;
    this.previewOverlay = previewOverlay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemExportBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent, so its layout_ attributes are not turned into layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root itself, so the parent's layout params apply in both
    // cases; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.item_export, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemExportBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out so the first missing id is reported.
    int id;
    missingId: {
      // ic_check, ic_locked and ic_saved are all ImageViews, so the type check cannot tell them
      // apart. Each id is tried in this order and, if two are absent, the earlier one is reported.
      id = R.id.ic_check;
      ImageView icCheck = ViewBindings.findChildViewById(rootView, id);
      if (icCheck == null) {
        break missingId;
      }

      id = R.id.ic_locked;
      ImageView icLocked = ViewBindings.findChildViewById(rootView, id);
      if (icLocked == null) {
        break missingId;
      }

      id = R.id.ic_saved;
      ImageView icSaved = ViewBindings.findChildViewById(rootView, id);
      if (icSaved == null) {
        break missingId;
      }

      id = R.id.image_loader;
      CircularProgressIndicator imageLoader = ViewBindings.findChildViewById(rootView, id);
      if (imageLoader == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.preview_card;
      MaterialCardView previewCard = ViewBindings.findChildViewById(rootView, id);
      if (previewCard == null) {
        break missingId;
      }

      id = R.id.preview_overlay;
      View previewOverlay = ViewBindings.findChildViewById(rootView, id);
      if (previewOverlay == null) {
        break missingId;
      }

      // rootView must itself be a ConstraintLayout; the cast throws ClassCastException for any
      // other root.
      return new ItemExportBinding((ConstraintLayout) rootView, icCheck, icLocked, icSaved,
          imageLoader, preview, previewCard, previewOverlay);
    }
    // The resource name, for example io.prirolor.dynamic:id/preview_card, replaces the bare
    // integer in the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
