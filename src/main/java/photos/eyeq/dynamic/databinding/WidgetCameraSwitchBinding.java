/*
 * Wraps the camera switch widget, whose layout is a single ImageView with no children to look up.
 * inflate builds it, and bind only checks and casts the root, so the binding is just a typed
 * handle on that ImageView.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import photos.eyeq.dynamic.R;

public final class WidgetCameraSwitchBinding implements ViewBinding {
    @NonNull
    private final ImageView rootView;

    private WidgetCameraSwitchBinding(@NonNull ImageView rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public ImageView getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraSwitchBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraSwitchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.widget_camera_switch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraSwitchBinding bind(@NonNull View rootView) {
        // The explicit check is needed because no child lookup runs that would otherwise fail on
        // null. It names the argument "rootView".
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not an ImageView throws ClassCastException here.
        return new WidgetCameraSwitchBinding((ImageView) rootView);
    }
}
