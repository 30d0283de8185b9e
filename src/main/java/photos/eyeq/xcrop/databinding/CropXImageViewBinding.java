/*
 * Binds the crop_x_image_view layout to typed references for its overlay and its preview image.
 * inflate adds the layout's views into the given parent and binds against that parent, which
 * getRoot then returns. bind throws a NullPointerException when either view is absent.
 */
package photos.eyeq.xcrop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import photos.eyeq.xcrop.R;
import photos.eyeq.xcrop.view.ImageViewGesture;
import photos.eyeq.xcrop.view.OverlayView;

public final class CropXImageViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final OverlayView overlay;

  @NonNull
  public final ImageViewGesture preview;

  private CropXImageViewBinding(@NonNull View rootView, @NonNull OverlayView overlay,
      @NonNull ImageViewGesture preview) {
    this.rootView = rootView;
    this.overlay = overlay;
    this.preview = preview;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CropXImageViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The views are attached straight into parent, so parent is the view that bind searches
    // afterward.
    inflater.inflate(R.layout.crop_x_image_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CropXImageViewBinding bind(@NonNull View rootView) {
    int id;
    // Overlay is checked before preview, and id keeps the last ID tried, so a break reports
    // exactly the view not found: the preview ID when only the overlay exists.
    missingId: {
      id = R.id.overlay;
      OverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.preview;
      ImageViewGesture preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      return new CropXImageViewBinding(rootView, overlay, preview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
