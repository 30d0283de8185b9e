/*
 * Binds R.layout.item_preview_image_x: a FrameLayout root holding a FrameLayout with id
 * image_loader and a TouchImageView from the touchview library with id image_preview. inflate
 * builds the tree and passes its root to bind. bind resolves the two ids in that order and either
 * returns the binding or throws, naming the id that is missing.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ortiz.touchview.TouchImageView;

import io.prirolor.dynamic.R;

public final class ItemPreviewImageXBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout imageLoader;

  /**
   * Typed as TouchImageView, so the view under image_preview must be that class or a subclass, or
   * the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final TouchImageView imagePreview;

  private ItemPreviewImageXBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout imageLoader, @NonNull TouchImageView imagePreview) {
    this.rootView = rootView;
    this.imageLoader = imageLoader;
    this.imagePreview = imagePreview;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPreviewImageXBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPreviewImageXBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so that the inflated root, not parent, is returned and passed
    // to bind.
    View root = inflater.inflate(R.layout.item_preview_image_x, parent, false);
    if (attachToParent) {
      // Precondition: when attachToParent is true, parent must be non-null, or this throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPreviewImageXBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.image_loader;
      FrameLayout imageLoader = ViewBindings.findChildViewById(rootView, id);
      if (imageLoader == null) {
        break missingId;
      }

      id = R.id.image_preview;
      TouchImageView imagePreview = ViewBindings.findChildViewById(rootView, id);
      if (imagePreview == null) {
        break missingId;
      }

      // Both children were found; the root must be a FrameLayout for this cast to succeed.
      return new ItemPreviewImageXBinding((FrameLayout) rootView, imageLoader, imagePreview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown only after a break leaves the block, naming for example
    // io.prirolor.dynamic:id/image_loader when that view is absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
