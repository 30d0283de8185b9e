/*
 * Gives typed access to the five required child views of the sheet_scene layout under a
 * ConstraintLayout root. Both inflate overloads end in bind, and bind can also be called on a root
 * inflated elsewhere. bind looks the children up in a fixed order and builds the holder only if
 * every one is found; otherwise it throws, naming the first missing id.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;

public final class SheetSceneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnSceneAuto;

  @NonNull
  public final Barrier headerBarrier;

  @NonNull
  public final RecyclerView sceneRv;

  @NonNull
  public final View sheetDrag;

  @NonNull
  public final TextView sheetTitle;

  private SheetSceneBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnSceneAuto, @NonNull Barrier headerBarrier,
      @NonNull RecyclerView sceneRv, @NonNull View sheetDrag, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.btnSceneAuto = btnSceneAuto;
    this.headerBarrier = headerBarrier;
    this.sceneRv = sceneRv;
    this.sheetDrag = sheetDrag;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetSceneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the parent only lends its layout params and the returned
    // view is the layout's own root, not the parent. Attaching happens through addView, which
    // needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_scene, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetSceneBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // A failed lookup breaks out to the throw below. If scene_rv and sheet_title are both missing,
    // the lookups for btn_scene_auto and header_barrier succeed, the third fails, and scene_rv is
    // the id reported.
    missingId: {
      id = R.id.btn_scene_auto;
      MaterialButton btnSceneAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnSceneAuto == null) {
        break missingId;
      }

      id = R.id.header_barrier;
      Barrier headerBarrier = ViewBindings.findChildViewById(rootView, id);
      if (headerBarrier == null) {
        break missingId;
      }

      id = R.id.scene_rv;
      RecyclerView sceneRv = ViewBindings.findChildViewById(rootView, id);
      if (sceneRv == null) {
        break missingId;
      }

      id = R.id.sheet_drag;
      View sheetDrag = ViewBindings.findChildViewById(rootView, id);
      if (sheetDrag == null) {
        break missingId;
      }

      id = R.id.sheet_title;
      TextView sheetTitle = ViewBindings.findChildViewById(rootView, id);
      if (sheetTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a ConstraintLayout, even if all
      // children were found.
      return new SheetSceneBinding((ConstraintLayout) rootView, btnSceneAuto, headerBarrier,
          sceneRv, sheetDrag, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
