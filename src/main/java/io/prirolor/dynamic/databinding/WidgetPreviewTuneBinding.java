/*
 * Gives typed access to the widget_preview_tune layout: five buttons, each with its own label
 * view, plus a barrier, all under a ConstraintLayout root. Callers inflate through either overload
 * or pass an existing root to bind, and both paths converge on bind. bind checks the eleven
 * required children one by one, alternating button then label, and builds the holder only when
 * every lookup succeeds.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;

public final class WidgetPreviewTuneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each button field has a matching label field declared next to it; the pairs are auto,
   * beautify, finishing, looks and tools.
   */
  @NonNull
  public final MaterialButton btnTuneAuto;

  @NonNull
  public final TextView btnTuneAutoLabel;

  @NonNull
  public final MaterialButton btnTuneBeautify;

  @NonNull
  public final TextView btnTuneBeautifyLabel;

  @NonNull
  public final MaterialButton btnTuneFinishing;

  @NonNull
  public final TextView btnTuneFinishingLabel;

  @NonNull
  public final MaterialButton btnTuneLooks;

  @NonNull
  public final TextView btnTuneLooksLabel;

  @NonNull
  public final MaterialButton btnTuneTools;

  @NonNull
  public final TextView btnTuneToolsLabel;

  @NonNull
  public final Barrier labelsBarrier;

  private WidgetPreviewTuneBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTuneAuto, @NonNull TextView btnTuneAutoLabel,
      @NonNull MaterialButton btnTuneBeautify, @NonNull TextView btnTuneBeautifyLabel,
      @NonNull MaterialButton btnTuneFinishing, @NonNull TextView btnTuneFinishingLabel,
      @NonNull MaterialButton btnTuneLooks, @NonNull TextView btnTuneLooksLabel,
      @NonNull MaterialButton btnTuneTools, @NonNull TextView btnTuneToolsLabel,
      @NonNull Barrier labelsBarrier) {
    this.rootView = rootView;
    this.btnTuneAuto = btnTuneAuto;
    this.btnTuneAutoLabel = btnTuneAutoLabel;
    this.btnTuneBeautify = btnTuneBeautify;
    this.btnTuneBeautifyLabel = btnTuneBeautifyLabel;
    this.btnTuneFinishing = btnTuneFinishing;
    this.btnTuneFinishingLabel = btnTuneFinishingLabel;
    this.btnTuneLooks = btnTuneLooks;
    this.btnTuneLooksLabel = btnTuneLooksLabel;
    this.btnTuneTools = btnTuneTools;
    this.btnTuneToolsLabel = btnTuneToolsLabel;
    this.labelsBarrier = labelsBarrier;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPreviewTuneBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to passing a null parent and attachToParent false, so the root gets no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPreviewTuneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is told not to attach so it returns the layout root that bind expects. The requested
    // attach follows through addView, which fails on a null parent.
    View root = inflater.inflate(R.layout.widget_preview_tune, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPreviewTuneBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // The eleven lookups run in the order the fields are declared. For example, with
    // btn_tune_looks_label absent, the first seven succeed and the eighth returns null with id set
    // to btn_tune_looks_label. btn_tune_tools, its label and labels_barrier are then never looked
    // up.
    missingId: {
      id = R.id.btn_tune_auto;
      MaterialButton btnTuneAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneAuto == null) {
        break missingId;
      }

      id = R.id.btn_tune_auto_label;
      TextView btnTuneAutoLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneAutoLabel == null) {
        break missingId;
      }

      id = R.id.btn_tune_beautify;
      MaterialButton btnTuneBeautify = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneBeautify == null) {
        break missingId;
      }

      id = R.id.btn_tune_beautify_label;
      TextView btnTuneBeautifyLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneBeautifyLabel == null) {
        break missingId;
      }

      id = R.id.btn_tune_finishing;
      MaterialButton btnTuneFinishing = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneFinishing == null) {
        break missingId;
      }

      id = R.id.btn_tune_finishing_label;
      TextView btnTuneFinishingLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneFinishingLabel == null) {
        break missingId;
      }

      id = R.id.btn_tune_looks;
      MaterialButton btnTuneLooks = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneLooks == null) {
        break missingId;
      }

      id = R.id.btn_tune_looks_label;
      TextView btnTuneLooksLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneLooksLabel == null) {
        break missingId;
      }

      id = R.id.btn_tune_tools;
      MaterialButton btnTuneTools = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneTools == null) {
        break missingId;
      }

      id = R.id.btn_tune_tools_label;
      TextView btnTuneToolsLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnTuneToolsLabel == null) {
        break missingId;
      }

      // The barrier is checked last, so it is reported only when all ten buttons and labels were
      // found.
      id = R.id.labels_barrier;
      Barrier labelsBarrier = ViewBindings.findChildViewById(rootView, id);
      if (labelsBarrier == null) {
        break missingId;
      }

      // Arguments follow the constructor's order, button then label for each pair. Swapping two
      // same-typed arguments would still compile but bind the wrong views.
      return new WidgetPreviewTuneBinding((ConstraintLayout) rootView, btnTuneAuto,
          btnTuneAutoLabel, btnTuneBeautify, btnTuneBeautifyLabel, btnTuneFinishing,
          btnTuneFinishingLabel, btnTuneLooks, btnTuneLooksLabel, btnTuneTools, btnTuneToolsLabel,
          labelsBarrier);
    }
    // getResourceName gives the full resource name of the missing id for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
