/*
 * Inflates the fragment_preview layout and binds its root ConstraintLayout plus twenty descendant
 * views, several of them app-specific panel classes, to public final fields. The two inflate
 * overloads delegate to bind. bind resolves the ids one after another beneath the root and calls
 * the private constructor only once all twenty are present. The first absent id stops the walk and
 * becomes the message of a NullPointerException, so a partly built binding is never returned.
 * Every call creates an independent instance holding the views of that one inflation.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;
import io.prirolor.dynamic.ui.preview.widgets.auto.AutoView;
import io.prirolor.dynamic.ui.preview.widgets.beautify.BeautifyView;
import io.prirolor.dynamic.ui.preview.widgets.finishing.FinishingView;
import io.prirolor.dynamic.ui.preview.widgets.looks.LooksView;
import io.prirolor.dynamic.ui.preview.widgets.tools.ToolsView;
import io.prirolor.dynamic.widget.ExportStatusView;
import io.prirolor.dynamic.widget.PreviewTuneView;

public final class FragmentPreviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AutoView autoView;

  /**
   * Group is a ConstraintLayout helper that is itself a View, so the same id lookup finds it; its
   * visibility is applied to the views it references rather than to a drawn area.
   */
  @NonNull
  public final Group batchControl;

  @NonNull
  public final BeautifyView beautifyView;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialButton btnPrev;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final FrameLayout controlsContainer;

  @NonNull
  public final ConstraintLayout detectionContainer;

  @NonNull
  public final TextView detectionLabel;

  @NonNull
  public final ExportStatusView exportInfo;

  @NonNull
  public final FinishingView finishView;

  @NonNull
  public final RecyclerView itemsRv;

  @NonNull
  public final LooksView looksView;

  @NonNull
  public final TextView memory;

  @NonNull
  public final TextView previewIndex;

  @NonNull
  public final ViewPager2 previewPager;

  @NonNull
  public final ConstraintLayout previewToolbar;

  @NonNull
  public final ToolsView toolsView;

  @NonNull
  public final PreviewTuneView tuneTabs;

  /**
   * Receives already-verified views in the same order bind looks them up. Swapping two arguments
   * of one type, such as the four MaterialButtons, would compile and silently bind them to the
   * wrong fields.
   */
  private FragmentPreviewBinding(@NonNull ConstraintLayout rootView, @NonNull AutoView autoView,
      @NonNull Group batchControl, @NonNull BeautifyView beautifyView,
      @NonNull MaterialButton btnExport, @NonNull MaterialButton btnNext,
      @NonNull MaterialButton btnPrev, @NonNull MaterialButton btnReset,
      @NonNull FrameLayout controlsContainer, @NonNull ConstraintLayout detectionContainer,
      @NonNull TextView detectionLabel, @NonNull ExportStatusView exportInfo,
      @NonNull FinishingView finishView, @NonNull RecyclerView itemsRv,
      @NonNull LooksView looksView, @NonNull TextView memory, @NonNull TextView previewIndex,
      @NonNull ViewPager2 previewPager, @NonNull ConstraintLayout previewToolbar,
      @NonNull ToolsView toolsView, @NonNull PreviewTuneView tuneTabs) {
    this.rootView = rootView;
    this.autoView = autoView;
    this.batchControl = batchControl;
    this.beautifyView = beautifyView;
    this.btnExport = btnExport;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnReset = btnReset;
    this.controlsContainer = controlsContainer;
    this.detectionContainer = detectionContainer;
    this.detectionLabel = detectionLabel;
    this.exportInfo = exportInfo;
    this.finishView = finishView;
    this.itemsRv = itemsRv;
    this.looksView = looksView;
    this.memory = memory;
    this.previewIndex = previewIndex;
    this.previewPager = previewPager;
    this.previewToolbar = previewToolbar;
    this.toolsView = toolsView;
    this.tuneTabs = tuneTabs;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Narrows the interface's View return to ConstraintLayout, matching the cast made in bind.
    return rootView;
  }

  @NonNull
  public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and its layout_
    // attributes go unused.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is deferred to addView below, so inflation can still read layout params from
    // parent while the flag alone decides whether to attach.
    View root = inflater.inflate(R.layout.fragment_preview, parent, false);
    // A true flag with a null parent fails on this addView call, so that pairing is not allowed.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is given the inflated root, not parent, so id lookups stay within this layout's own
    // tree.
    return bind(root);
  }

  @NonNull
  public static FragmentPreviewBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out so the first missing id is reported.
    int id;
    missingId: {
      // Lookups run in alphabetical field order and id always tracks the current one. For example,
      // if memory and tune_tabs are both absent, the walk stops at memory and tune_tabs is never
      // tried.
      id = R.id.auto_view;
      AutoView autoView = ViewBindings.findChildViewById(rootView, id);
      if (autoView == null) {
        break missingId;
      }

      id = R.id.batch_control;
      Group batchControl = ViewBindings.findChildViewById(rootView, id);
      if (batchControl == null) {
        break missingId;
      }

      id = R.id.beautify_view;
      BeautifyView beautifyView = ViewBindings.findChildViewById(rootView, id);
      if (beautifyView == null) {
        break missingId;
      }

      // btn_export is the same id constant the player binding uses; each bind searches only under
      // its own root, so the two layouts can share it without conflict.
      id = R.id.btn_export;
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      MaterialButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.controls_container;
      FrameLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.detection_container;
      // detection_container is a ConstraintLayout below the root; the root's own ConstraintLayout
      // type is enforced only by the final cast, never by an id lookup.
      ConstraintLayout detectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (detectionContainer == null) {
        break missingId;
      }

      id = R.id.detection_label;
      TextView detectionLabel = ViewBindings.findChildViewById(rootView, id);
      if (detectionLabel == null) {
        break missingId;
      }

      id = R.id.export_info;
      ExportStatusView exportInfo = ViewBindings.findChildViewById(rootView, id);
      if (exportInfo == null) {
        break missingId;
      }

      id = R.id.finish_view;
      FinishingView finishView = ViewBindings.findChildViewById(rootView, id);
      if (finishView == null) {
        break missingId;
      }

      id = R.id.items_rv;
      RecyclerView itemsRv = ViewBindings.findChildViewById(rootView, id);
      if (itemsRv == null) {
        break missingId;
      }

      id = R.id.looks_view;
      LooksView looksView = ViewBindings.findChildViewById(rootView, id);
      if (looksView == null) {
        break missingId;
      }

      id = R.id.memory;
      TextView memory = ViewBindings.findChildViewById(rootView, id);
      if (memory == null) {
        break missingId;
      }

      id = R.id.preview_index;
      TextView previewIndex = ViewBindings.findChildViewById(rootView, id);
      if (previewIndex == null) {
        break missingId;
      }

      id = R.id.preview_pager;
      // A view of another type under preview_pager is not treated as missing; the generic return
      // turns it into a ClassCastException on this assignment.
      ViewPager2 previewPager = ViewBindings.findChildViewById(rootView, id);
      if (previewPager == null) {
        break missingId;
      }

      id = R.id.preview_toolbar;
      ConstraintLayout previewToolbar = ViewBindings.findChildViewById(rootView, id);
      if (previewToolbar == null) {
        break missingId;
      }

      id = R.id.tools_view;
      ToolsView toolsView = ViewBindings.findChildViewById(rootView, id);
      if (toolsView == null) {
        break missingId;
      }

      id = R.id.tune_tabs;
      PreviewTuneView tuneTabs = ViewBindings.findChildViewById(rootView, id);
      if (tuneTabs == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the cast still throws ClassCastException
      // if rootView is not a ConstraintLayout.
      return new FragmentPreviewBinding((ConstraintLayout) rootView, autoView, batchControl,
          beautifyView, btnExport, btnNext, btnPrev, btnReset, controlsContainer,
          detectionContainer, detectionLabel, exportInfo, finishView, itemsRv, looksView, memory,
          previewIndex, previewPager, previewToolbar, toolsView, tuneTabs);
    }
    // Reports the resource name of the failing id, such as io.prirolor.dynamic:id/items_rv, rather
    // than its numeric value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
