/*
 * Wraps the camera mode widget, a ConstraintLayout holding two MaterialButtons, camera and video.
 * inflate builds the tree from widget_camera_mode and passes its root to bind, which resolves both
 * buttons by id. A binding exists only when both are found; otherwise a NullPointerException
 * carries the resource name of the missing id.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import photos.eyeq.dynamic.R;

public final class WidgetCameraModeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final MaterialButton camera;

    @NonNull
    public final MaterialButton video;

    private WidgetCameraModeBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton camera,
            @NonNull MaterialButton video) {
        this.rootView = rootView;
        this.camera = camera;
        this.video = video;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraModeBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the layout attributes on the root element are not turned into layout
        // parameters, and the root is returned detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraModeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.widget_camera_mode, parent, false);
        // attachToParent needs a non-null parent, and addView appends the root as the parent's
        // last child.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraModeBinding bind(@NonNull View rootView) {
        // On a missing child, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.camera;
            MaterialButton camera = ViewBindings.findChildViewById(rootView, id);
            if (camera == null) {
                break missingId;
            }

            id = R.id.video;
            MaterialButton video = ViewBindings.findChildViewById(rootView, id);
            if (video == null) {
                break missingId;
            }

            return new WidgetCameraModeBinding((ConstraintLayout) rootView, camera, video);
        }
        // getResourceName turns the numeric id into its package:type/entry form, so a missing
        // video button is reported by name rather than by number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
