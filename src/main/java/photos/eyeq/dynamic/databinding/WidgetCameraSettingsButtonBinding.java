/*
 * Wraps a settings button widget, a ConstraintLayout with two ImageViews, an icon and a chevron.
 * inflate builds it from widget_camera_settings_button and passes the root to bind. bind finds
 * btn_chevron and then btn_icon by id, returning a binding when both exist and otherwise throwing
 * a NullPointerException that names the missing id.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import photos.eyeq.dynamic.R;

public final class WidgetCameraSettingsButtonBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView btnChevron;

    @NonNull
    public final ImageView btnIcon;

    private WidgetCameraSettingsButtonBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView btnChevron, @NonNull ImageView btnIcon) {
        this.rootView = rootView;
        this.btnChevron = btnChevron;
        this.btnIcon = btnIcon;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraSettingsButtonBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is returned detached and without parent-derived
        // layout parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraSettingsButtonBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false is passed even when attachToParent is true, so the inflater returns the new root
        // instead of parent. addView below does the attaching.
        View root = inflater.inflate(R.layout.widget_camera_settings_button, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraSettingsButtonBinding bind(@NonNull View rootView) {
        // On a missing child, id holds the id that was not found.
        int id;
        missingId: {
            id = R.id.btn_chevron;
            ImageView btnChevron = ViewBindings.findChildViewById(rootView, id);
            if (btnChevron == null) {
                break missingId;
            }

            id = R.id.btn_icon;
            ImageView btnIcon = ViewBindings.findChildViewById(rootView, id);
            if (btnIcon == null) {
                break missingId;
            }

            return new WidgetCameraSettingsButtonBinding((ConstraintLayout) rootView, btnChevron,
                    btnIcon);
        }
        // Reached only by a break above, when id still holds the last id assigned, which is the
        // one that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
