/*
 * Binds the crop_view layout to typed references for its matrix and overlay views. inflate
 * attaches the layout's views into the given parent and passes that parent to bind, so the parent
 * becomes the binding's root. bind throws a NullPointerException naming the first ID it cannot
 * find.
 */
package photos.eyeq.xcrop.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import photos.eyeq.crop.view.MatrixView;
import photos.eyeq.crop.view.OverlayView;
import photos.eyeq.xcrop.R;

public final class CropViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final MatrixView matrix;

  @NonNull
  public final OverlayView overlay;

  private CropViewBinding(@NonNull View rootView, @NonNull MatrixView matrix,
      @NonNull OverlayView overlay) {
    this.rootView = rootView;
    this.matrix = matrix;
    this.overlay = overlay;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CropViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views into parent, so bind has to search parent itself
    // rather than a separate inflated view.
    inflater.inflate(R.layout.crop_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CropViewBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being looked up, so a break leaves the missing one for the error
    // message; matrix is checked before overlay.
    missingId: {
      id = R.id.matrix;
      MatrixView matrix = ViewBindings.findChildViewById(rootView, id);
      if (matrix == null) {
        break missingId;
      }

      id = R.id.overlay;
      OverlayView overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      return new CropViewBinding(rootView, matrix, overlay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
