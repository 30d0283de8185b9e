/*
 * Binds R.layout.item_preview_batch and exposes the btn_delete and preview_small
 * ShapeableImageViews under its ConstraintLayout root. inflate creates the view tree and passes it
 * to bind. bind checks both ids in order and throws on the first one missing; otherwise it wraps
 * the two references.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import io.prirolor.dynamic.R;

public final class ItemPreviewBatchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView btnDelete;

  @NonNull
  public final ShapeableImageView previewSmall;

  /**
   * Called only by bind, once both lookups have succeeded.
   */
  private ItemPreviewBatchBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView btnDelete, @NonNull ShapeableImageView previewSmall) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.previewSmall = previewSmall;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPreviewBatchBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: null parent and no attach.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPreviewBatchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false keeps the return value as the item root; the optional
    // addView below attaches it and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_preview_batch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPreviewBatchBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.btn_delete;
      ShapeableImageView btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.preview_small;
      ShapeableImageView previewSmall = ViewBindings.findChildViewById(rootView, id);
      if (previewSmall == null) {
        break missingId;
      }

      // If btn_delete is found but preview_small is not, this line is skipped and the error names
      // preview_small; when both are present, the root is cast to ConstraintLayout here.
      return new ItemPreviewBatchBinding((ConstraintLayout) rootView, btnDelete, previewSmall);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Message example: "Missing required view with ID: io.prirolor.dynamic:id/btn_delete".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
