/*
 * Wraps the camera settings panel, a ConstraintLayout with a MaterialCardView, a close
 * MaterialButton, a title and a label TextView, and two ImageViews for the 16:9 and 4:3 aspect
 * choices. inflate builds the tree from widget_camera_settings and hands the root to bind, which
 * checks six ids in a fixed order. A binding is returned only when all six views exist. The first
 * absent one stops the search, and its resource name goes into a NullPointerException.
 */
package photos.eyeq.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import photos.eyeq.dynamic.R;

public final class WidgetCameraSettingsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView aspect16x9;

    @NonNull
    public final ImageView aspect4x3;

    @NonNull
    public final TextView aspectLabel;

    @NonNull
    public final TextView aspectTitle;

    @NonNull
    public final MaterialButton btnClose;

    @NonNull
    public final MaterialCardView settingsCard;

    /**
     * All six views are found before this runs, so every public field is non-null and, being
     * final, stays bound to the same view.
     */
    private WidgetCameraSettingsBinding(@NonNull ConstraintLayout rootView,
            @NonNull ImageView aspect16x9, @NonNull ImageView aspect4x3,
            @NonNull TextView aspectLabel, @NonNull TextView aspectTitle,
            @NonNull MaterialButton btnClose, @NonNull MaterialCardView settingsCard) {
        this.rootView = rootView;
        this.aspect16x9 = aspect16x9;
        this.aspect4x3 = aspect4x3;
        this.aspectLabel = aspectLabel;
        this.aspectTitle = aspectTitle;
        this.btnClose = btnClose;
        this.settingsCard = settingsCard;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCameraSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCameraSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater only borrows parent for layout parameters. Attaching is done separately
        // below, so the same root view reaches bind whether or not it was attached.
        View root = inflater.inflate(R.layout.widget_camera_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static WidgetCameraSettingsBinding bind(@NonNull View rootView) {
        // On a missing child, id holds the id that was not found.
        int id;
        // Worked case: aspect_16x9, aspect_4x3 and aspect_label are present but aspect_title is
        // not. The fourth check then breaks out with id set to R.id.aspect_title, btn_close and
        // settings_card are never looked up, and the message names aspect_title.
        missingId: {
            id = R.id.aspect_16x9;
            ImageView aspect16x9 = ViewBindings.findChildViewById(rootView, id);
            if (aspect16x9 == null) {
                break missingId;
            }

            id = R.id.aspect_4x3;
            ImageView aspect4x3 = ViewBindings.findChildViewById(rootView, id);
            if (aspect4x3 == null) {
                break missingId;
            }

            id = R.id.aspect_label;
            TextView aspectLabel = ViewBindings.findChildViewById(rootView, id);
            if (aspectLabel == null) {
                break missingId;
            }

            id = R.id.aspect_title;
            TextView aspectTitle = ViewBindings.findChildViewById(rootView, id);
            if (aspectTitle == null) {
                break missingId;
            }

            id = R.id.btn_close;
            MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.settings_card;
            MaterialCardView settingsCard = ViewBindings.findChildViewById(rootView, id);
            if (settingsCard == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout throws ClassCastException here, after all six
            // lookups have passed.
            return new WidgetCameraSettingsBinding((ConstraintLayout) rootView, aspect16x9,
                    aspect4x3, aspectLabel, aspectTitle, btnClose, settingsCard);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
