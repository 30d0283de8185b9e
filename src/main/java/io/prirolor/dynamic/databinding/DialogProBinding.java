/*
 * Binds R.layout.dialog_pro's close and pro buttons and its title text to fields. inflate inflates
 * with an optional parent, attaches only when asked, and delegates to bind. bind checks btn_close,
 * btn_pro and title in that order. It fails on the first absent one with a NullPointerException
 * that names it by resource name.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;

/**
 * Holds R.layout.dialog_pro, the dialog that points a free user to the subscription screen.
 */
public final class DialogProBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnClose;

  @NonNull
  public final MaterialButton btnPro;

  @NonNull
  public final TextView title;

  private DialogProBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnClose,
      @NonNull MaterialButton btnPro, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPro = btnPro;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens in the next step and needs that
    // parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_pro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID being searched for, so a break reports exactly the view that was not
    // found.
    missingId: {
      id = R.id.btn_close;
      MaterialButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btn_pro;
      MaterialButton btnPro = ViewBindings.findChildViewById(rootView, id);
      if (btnPro == null) {
        break missingId;
      }

      id = R.id.title;
      // title is typed as a plain TextView, so any TextView subclass with this ID binds here.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast unchecked, so this throws ClassCastException unless the root is a
      // LinearLayout.
      return new DialogProBinding((LinearLayout) rootView, btnClose, btnPro, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
