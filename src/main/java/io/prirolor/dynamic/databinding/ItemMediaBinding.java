/*
 * Binds the views of R.layout.item_media: four ImageViews and one FrameLayout under a
 * ConstraintLayout root. Callers either inflate the layout here or hand an existing root to bind.
 * Both paths end in bind, which checks the children in the order ic_check, ic_raw, ic_video,
 * preview, pro_holder and throws on the first one that is absent. The fields are final and are set
 * once by the constructor.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

public final class ItemMediaBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView icCheck;

  @NonNull
  public final ImageView icRaw;

  @NonNull
  public final ImageView icVideo;

  @NonNull
  public final ImageView preview;

  @NonNull
  public final FrameLayout proHolder;

  private ItemMediaBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView icCheck,
      @NonNull ImageView icRaw, @NonNull ImageView icVideo, @NonNull ImageView preview,
      @NonNull FrameLayout proHolder) {
    this.rootView = rootView;
    this.icCheck = icCheck;
    this.icRaw = icRaw;
    this.icVideo = icVideo;
    this.preview = preview;
    this.proHolder = proHolder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a detached view: with no parent, the root gets no parent-generated layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because inflate would otherwise return parent
    // rather than the new root that bind needs.
    View root = inflater.inflate(R.layout.item_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMediaBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.ic_check;
      ImageView icCheck = ViewBindings.findChildViewById(rootView, id);
      if (icCheck == null) {
        break missingId;
      }

      id = R.id.ic_raw;
      ImageView icRaw = ViewBindings.findChildViewById(rootView, id);
      if (icRaw == null) {
        break missingId;
      }

      id = R.id.ic_video;
      ImageView icVideo = ViewBindings.findChildViewById(rootView, id);
      if (icVideo == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.pro_holder;
      FrameLayout proHolder = ViewBindings.findChildViewById(rootView, id);
      if (proHolder == null) {
        // Example: if ic_check through preview are found but pro_holder is absent, the break
        // leaves the block with id equal to R.id.pro_holder.
        break missingId;
      }

      return new ItemMediaBinding((ConstraintLayout) rootView, icCheck, icRaw, icVideo, preview,
          proHolder);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The NullPointerException carries the resolved name, e.g. "Missing required view with ID:
    // io.prirolor.dynamic:id/ic_raw" when ic_raw is the first absent view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
