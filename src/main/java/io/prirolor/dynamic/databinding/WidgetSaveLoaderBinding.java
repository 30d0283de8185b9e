/*
 * Gives typed access to the widget_save_loader layout's three required children under a
 * ConstraintLayout root: a circular progress indicator, a text view and an image view. Both
 * inflate overloads end in bind, which checks the children in order and builds the holder only
 * once all three are found.
 */
package io.prirolor.dynamic.databinding;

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

import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.prirolor.dynamic.R;

public final class WidgetSaveLoaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CircularProgressIndicator exportLoader;

  @NonNull
  public final TextView exportMsg;

  @NonNull
  public final ImageView pfcImg;

  private WidgetSaveLoaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull CircularProgressIndicator exportLoader, @NonNull TextView exportMsg,
      @NonNull ImageView pfcImg) {
    this.rootView = rootView;
    this.exportLoader = exportLoader;
    this.exportMsg = exportMsg;
    this.pfcImg = pfcImg;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSaveLoaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSaveLoaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate from returning the parent, so bind works on the layout root. The
    // requested attach is done through addView, with a parent that must then be non-null.
    View root = inflater.inflate(R.layout.widget_save_loader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetSaveLoaderBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // The checked order is export_loader, export_msg, pfc_img; if export_msg and pfc_img are both
    // absent, the error names export_msg.
    missingId: {
      id = R.id.export_loader;
      CircularProgressIndicator exportLoader = ViewBindings.findChildViewById(rootView, id);
      if (exportLoader == null) {
        break missingId;
      }

      id = R.id.export_msg;
      TextView exportMsg = ViewBindings.findChildViewById(rootView, id);
      if (exportMsg == null) {
        break missingId;
      }

      id = R.id.pfc_img;
      ImageView pfcImg = ViewBindings.findChildViewById(rootView, id);
      if (pfcImg == null) {
        break missingId;
      }

      // The ConstraintLayout cast runs only after all lookups pass, so a wrong root type with all
      // children present throws ClassCastException here.
      return new WidgetSaveLoaderBinding((ConstraintLayout) rootView, exportLoader, exportMsg,
          pfcImg);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
