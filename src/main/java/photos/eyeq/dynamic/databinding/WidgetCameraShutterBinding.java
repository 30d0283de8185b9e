/*
 * Wraps the shutter widget, a ConstraintLayout with one required child view, center. inflate
 * builds it from widget_camera_shutter, and bind resolves center by id. If center is absent, bind
 * throws a NullPointerException carrying the id's resource name.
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

import photos.eyeq.dynamic.R;

public final class WidgetCameraShutterBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final View center;

    private WidgetCameraShutterBinding(@NonNull ConstraintLayout rootView, @NonNull View center) {
        this.rootView = rootView;
        this.center = center;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraShutterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraShutterBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.widget_camera_shutter, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraShutterBinding bind(@NonNull View rootView) {
        // With a single required child there is no labeled block; the one lookup either succeeds
        // or throws directly.
        int id = R.id.center;
        View center = ViewBindings.findChildViewById(rootView, id);
        if (center == null) {
            throw new NullPointerException("Missing required view with ID: "
                    .concat(rootView.getResources().getResourceName(id)));
        }
        // The root must be a ConstraintLayout, and any other type throws ClassCastException at
        // this cast.
        return new WidgetCameraShutterBinding((ConstraintLayout) rootView, center);
    }
}
