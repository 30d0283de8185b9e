/*
 * Binds the cancel, continue and dismiss buttons of R.layout.dialog_crop to fields. Inflation goes
 * through the three-argument inflate, which attaches to the parent only on request and then calls
 * bind. bind resolves the buttons in that order and stops at the first absent one. It then throws
 * a NullPointerException that carries the missing view's resource name.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;

/**
 * Holds R.layout.dialog_crop, the intro dialog of the crop screen.
 */
public final class DialogCropBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnContinue;

  @NonNull
  public final MaterialButton btnDismiss;

  private DialogCropBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnContinue, @NonNull MaterialButton btnDismiss) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnContinue = btnContinue;
    this.btnDismiss = btnDismiss;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent with attach set to false gives the root the parent's layout
    // params without adding it; addView below does the adding.
    View root = inflater.inflate(R.layout.dialog_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCropBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup writes id first, so breaking out leaves the failing ID in place for the error
    // message.
    missingId: {
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_continue;
      MaterialButton btnContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnContinue == null) {
        break missingId;
      }

      id = R.id.btn_dismiss;
      MaterialButton btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      // The root is cast unchecked; the layout's root has to be a LinearLayout or this throws
      // ClassCastException.
      return new DialogCropBinding((LinearLayout) rootView, btnCancel, btnContinue, btnDismiss);
    }
    // getResourceName gives the ID's full name, which makes the message readable instead of
    // showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
