/*
 * Binds the camera preview widget, whose views are a CameraPreview, an ImageView mockup and a
 * plain overlay View. Unlike the sibling bindings, its only inflate adds the layout's views
 * straight into the given parent and then binds the parent itself. getRoot therefore returns the
 * caller's container rather than a new view. bind resolves the three children in order and throws
 * a NullPointerException naming the first one it cannot find.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import photos.eyeq.dynamic.R;
import photos.eyeq.dynamic.camera.CameraPreview;

public final class WidgetCameraPreviewBinding implements ViewBinding {
    @NonNull
    private final View rootView;

    @NonNull
    public final CameraPreview cameraPreview;

    @NonNull
    public final ImageView cameraPreviewMockup;

    @NonNull
    public final View cameraPreviewOverlay;

    private WidgetCameraPreviewBinding(@NonNull View rootView, @NonNull CameraPreview cameraPreview,
            @NonNull ImageView cameraPreviewMockup, @NonNull View cameraPreviewOverlay) {
        this.rootView = rootView;
        this.cameraPreview = cameraPreview;
        this.cameraPreviewMockup = cameraPreviewMockup;
        this.cameraPreviewOverlay = cameraPreviewOverlay;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraPreviewBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The parent is required because the layout's views are added into it. This check fails
        // fast with the name "parent" before any inflation runs.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // With a non-null root and no attach flag, the inflater attaches the inflated views to
        // parent and returns parent.
        inflater.inflate(R.layout.widget_camera_preview, parent);
        // Binding parent is the same as binding the inflater's result here, and the lookups search
        // parent's children, where the new views now sit.
        return bind(parent);
    }

    @NonNull
    public static WidgetCameraPreviewBinding bind(@NonNull View rootView) {
        // On a missing child, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.camera_preview;
            CameraPreview cameraPreview = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreview == null) {
                break missingId;
            }

            id = R.id.camera_preview_mockup;
            ImageView cameraPreviewMockup = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreviewMockup == null) {
                break missingId;
            }

            id = R.id.camera_preview_overlay;
            View cameraPreviewOverlay = ViewBindings.findChildViewById(rootView, id);
            if (cameraPreviewOverlay == null) {
                break missingId;
            }

            // No cast is needed because rootView is kept as a plain View, so any container type is
            // accepted.
            return new WidgetCameraPreviewBinding(rootView, cameraPreview, cameraPreviewMockup,
                    cameraPreviewOverlay);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
