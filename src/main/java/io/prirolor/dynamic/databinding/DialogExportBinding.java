/*
 * Binds the save and share buttons of R.layout.dialog_export to fields. inflate inflates with the
 * optional parent, adds the root only when attachToParent is true, and passes it on to bind. bind
 * finds btn_save, then btn_share, and returns the binding only when both exist; otherwise it
 * throws, naming the missing one.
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
 * Holds R.layout.dialog_export, the save or share sheet for a single image.
 */
public final class DialogExportBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnShare;

  private DialogExportBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnShare) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_export, parent, false);
    // A true attachToParent with a null parent fails here, so the one-argument overload passes
    // false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogExportBinding bind(@NonNull View rootView) {
    int id;
    // Because id is updated before each search, the block's exit by break leaves the missing ID
    // ready for the exception.
    missingId: {
      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_share;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      // The unchecked cast assumes the layout's root is a LinearLayout.
      return new DialogExportBinding((LinearLayout) rootView, btnSave, btnShare);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
