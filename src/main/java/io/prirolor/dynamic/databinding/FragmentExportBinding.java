/*
 * Binds the fragment_export layout to typed fields. inflate builds the view tree from that layout
 * and hands its root to bind. bind looks up each required child by id and only then calls the
 * private constructor. Because bind is the only caller of that constructor, every instance holds
 * all nine child views and none of them is null. A missing view stops binding with a
 * NullPointerException that names the first absent id, and callers reach the top of the tree
 * through getRoot.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import io.prirolor.dynamic.R;

public final class FragmentExportBinding implements ViewBinding {
  /**
   * Top view of the layout, kept private and exposed only through getRoot. bind casts it to
   * ConstraintLayout after all lookups succeed, so a root of another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomPanel;

  /**
   * A ConstraintLayout Group sets the visibility of the views it references and draws nothing
   * itself.
   */
  @NonNull
  public final Group btnGroup;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnSelectToggle;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final TextView exportInfo;

  @NonNull
  public final CircularProgressIndicator exportLoader;

  @NonNull
  public final RecyclerView saveRv;

  @NonNull
  public final ConstraintLayout topPanel;

  private FragmentExportBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomPanel, @NonNull Group btnGroup,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnSelectToggle,
      @NonNull MaterialButton btnShare, @NonNull TextView exportInfo,
      @NonNull CircularProgressIndicator exportLoader, @NonNull RecyclerView saveRv,
      @NonNull ConstraintLayout topPanel) {
    this.rootView = rootView;
    this.bottomPanel = bottomPanel;
    this.btnGroup = btnGroup;
    this.btnSave = btnSave;
    this.btnSelectToggle = btnSelectToggle;
    this.btnShare = btnShare;
    this.exportInfo = exportInfo;
    this.exportLoader = exportLoader;
    this.saveRv = saveRv;
    this.topPanel = topPanel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no container layout params and stays detached until the
   * caller adds it somewhere.
   */
  @NonNull
  public static FragmentExportBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentExportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The attach flag is always false here. With true, LayoutInflater would return the parent
    // rather than the layout's own root, and bind needs that root. The parent is still passed so
    // the root's layout params are built for that container.
    View root = inflater.inflate(R.layout.fragment_export, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentExportBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the id before its lookup, so after a break id still holds the id that was
    // not found. Lookups run in a fixed order, and only the first absent view is reported.
    missingId: {
      id = R.id.bottom_panel;
      ConstraintLayout bottomPanel = ViewBindings.findChildViewById(rootView, id);
      if (bottomPanel == null) {
        break missingId;
      }

      id = R.id.btn_group;
      Group btnGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnGroup == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_select_toggle;
      MaterialButton btnSelectToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectToggle == null) {
        break missingId;
      }

      id = R.id.btn_share;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.export_info;
      TextView exportInfo = ViewBindings.findChildViewById(rootView, id);
      if (exportInfo == null) {
        break missingId;
      }

      id = R.id.export_loader;
      CircularProgressIndicator exportLoader = ViewBindings.findChildViewById(rootView, id);
      if (exportLoader == null) {
        break missingId;
      }

      id = R.id.save_rv;
      RecyclerView saveRv = ViewBindings.findChildViewById(rootView, id);
      if (saveRv == null) {
        break missingId;
      }

      id = R.id.top_panel;
      ConstraintLayout topPanel = ViewBindings.findChildViewById(rootView, id);
      if (topPanel == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned a view.
      return new FragmentExportBinding((ConstraintLayout) rootView, bottomPanel, btnGroup, btnSave,
          btnSelectToggle, btnShare, exportInfo, exportLoader, saveRv, topPanel);
    }
    // Turns the numeric id into its resource name. For example, a missing btn_save gives a name of
    // the form package:id/btn_save, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
