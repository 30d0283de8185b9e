/*
 * Binds the two sync buttons of R.layout.dialog_sync to fields. The inflate overloads inflate the
 * layout, attach it to a parent only on request, and hand the root to bind. bind looks up
 * btn_sync_all, then btn_sync_forward. It builds the binding only if both are found, and otherwise
 * throws a NullPointerException naming the missing one.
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
 * Holds R.layout.dialog_sync, the sheet that copies settings to all or to the following items.
 */
public final class DialogSyncBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnSyncAll;

  @NonNull
  public final MaterialButton btnSyncForward;

  private DialogSyncBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnSyncAll,
      @NonNull MaterialButton btnSyncForward) {
    this.rootView = rootView;
    this.btnSyncAll = btnSyncAll;
    this.btnSyncForward = btnSyncForward;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogSyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_sync, parent, false);
    // This needs a non-null parent; the single-argument inflate avoids this branch by passing
    // false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogSyncBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id first, so the code after the block can name whichever view
    // was absent.
    missingId: {
      id = R.id.btn_sync_all;
      MaterialButton btnSyncAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncAll == null) {
        break missingId;
      }

      id = R.id.btn_sync_forward;
      MaterialButton btnSyncForward = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncForward == null) {
        break missingId;
      }

      // Casting without a check means the layout's root has to be a LinearLayout.
      return new DialogSyncBinding((LinearLayout) rootView, btnSyncAll, btnSyncForward);
    }
    // The resource name replaces the raw integer ID in the message so the absent view is
    // identifiable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
