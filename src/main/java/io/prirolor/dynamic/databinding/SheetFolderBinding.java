/*
 * Binds R.layout.sheet_folder, whose ConstraintLayout root holds a RecyclerView (folders_rv), a
 * plain View (sheet_drag) and a TextView (sheet_title). inflate creates the tree and passes its
 * root to bind, which resolves the three ids in that order. bind returns a binding only when all
 * three are found; otherwise it throws, naming the first one that is missing.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

public final class SheetFolderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Exposed as the RecyclerView itself; this binding sets no adapter or layout manager on it.
   */
  @NonNull
  public final RecyclerView foldersRv;

  /**
   * Declared as View, so a view of any type under sheet_drag passes bind.
   */
  @NonNull
  public final View sheetDrag;

  @NonNull
  public final TextView sheetTitle;

  private SheetFolderBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView foldersRv,
      @NonNull View sheetDrag, @NonNull TextView sheetTitle) {
    this.rootView = rootView;
    this.foldersRv = foldersRv;
    this.sheetDrag = sheetDrag;
    this.sheetTitle = sheetTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetFolderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach: the sheet root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the return value as the sheet root; with true it would be parent.
    View root = inflater.inflate(R.layout.sheet_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetFolderBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.folders_rv;
      RecyclerView foldersRv = ViewBindings.findChildViewById(rootView, id);
      if (foldersRv == null) {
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

      // All lookups succeeded; a root other than a ConstraintLayout would fail this cast with
      // ClassCastException.
      return new SheetFolderBinding((ConstraintLayout) rootView, foldersRv, sheetDrag, sheetTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a missing sheet_title gives "Missing required view with ID:
    // io.prirolor.dynamic:id/sheet_title".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
