/*
 * Wraps the focus widget, a FrameLayout holding two ImageViews for an inner and an outer circle,
 * and gives typed access to them. Both inflate overloads build the view tree and hand its root to
 * bind. bind looks up each required child by id and returns a binding only when all of them are
 * found; otherwise it throws a NullPointerException naming the first absent id.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import photos.eyeq.dynamic.R;

public final class WidgetCameraFocusBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView circleInner;

    @NonNull
    public final ImageView circleOuter;

    private WidgetCameraFocusBinding(@NonNull FrameLayout rootView, @NonNull ImageView circleInner,
            @NonNull ImageView circleOuter) {
        this.rootView = rootView;
        this.circleInner = circleInner;
        this.circleOuter = circleOuter;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraFocusBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraFocusBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes the inflater use parent only for layout parameters, and the next
        // lines do the attaching. A true attachToParent with a null parent therefore throws from
        // addView.
        View root = inflater.inflate(R.layout.widget_camera_focus, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraFocusBinding bind(@NonNull View rootView) {
        // On a missing child, id holds the id that was not found.
        int id;
        // Lookups run in field order, so if both circles are absent the message names
        // circle_inner.
        missingId: {
            id = R.id.circle_inner;
            ImageView circleInner = ViewBindings.findChildViewById(rootView, id);
            if (circleInner == null) {
                break missingId;
            }

            id = R.id.circle_outer;
            ImageView circleOuter = ViewBindings.findChildViewById(rootView, id);
            if (circleOuter == null) {
                break missingId;
            }

            // The root is cast without a check, so a root that is not a FrameLayout throws
            // ClassCastException here.
            return new WidgetCameraFocusBinding((FrameLayout) rootView, circleInner, circleOuter);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
