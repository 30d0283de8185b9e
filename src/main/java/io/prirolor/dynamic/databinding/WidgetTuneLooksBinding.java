/*
 * Wraps an inflated widget_tune_looks layout, rooted in a FrameLayout, and exposes twelve children
 * as final, typed fields. These are adjust and preset containers, a group tab strip, parameter and
 * preset lists, apply and cancel buttons, a loader container, and a strength slider with its
 * labels. Both inflate overloads funnel into bind. bind searches beneath the root for each ID in a
 * fixed order and returns an instance only when all twelve are present, so no field is ever null.
 * Otherwise it throws with the first missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;

import io.prirolor.dynamic.R;

public final class WidgetTuneLooksBinding implements ViewBinding {
  /**
   * Held as FrameLayout because bind casts the supplied root to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout adjustActionContainer;

  @NonNull
  public final ConstraintLayout adjustContainer;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final FrameLayout loaderContainer;

  @NonNull
  public final TabLayout looksGroups;

  @NonNull
  public final RecyclerView looksParamsRv;

  @NonNull
  public final RecyclerView looksPresetRv;

  @NonNull
  public final Slider paramStrength;

  @NonNull
  public final TextView paramStrengthValue;

  @NonNull
  public final TextView presetName;

  /**
   * Looked up like the other children; like them, it is required, and its absence makes bind
   * throw.
   */
  @NonNull
  public final ConstraintLayout presetsContainer;

  /**
   * Private constructor, so every instance passes through bind's checks first.
   */
  private WidgetTuneLooksBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout adjustActionContainer, @NonNull ConstraintLayout adjustContainer,
      @NonNull MaterialButton btnApply, @NonNull MaterialButton btnCancel,
      @NonNull FrameLayout loaderContainer, @NonNull TabLayout looksGroups,
      @NonNull RecyclerView looksParamsRv, @NonNull RecyclerView looksPresetRv,
      @NonNull Slider paramStrength, @NonNull TextView paramStrengthValue,
      @NonNull TextView presetName, @NonNull ConstraintLayout presetsContainer) {
    this.rootView = rootView;
    this.adjustActionContainer = adjustActionContainer;
    this.adjustContainer = adjustContainer;
    this.btnApply = btnApply;
    this.btnCancel = btnCancel;
    this.loaderContainer = loaderContainer;
    this.looksGroups = looksGroups;
    this.looksParamsRv = looksParamsRv;
    this.looksPresetRv = looksPresetRv;
    this.paramStrength = paramStrength;
    this.paramStrengthValue = paramStrengthValue;
    this.presetName = presetName;
    this.presetsContainer = presetsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTuneLooksBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attach, leaving the root detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTuneLooksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as this layout's root for bind. A
    // supplied parent is used only for layout params until the explicit addView below.
    View root = inflater.inflate(R.layout.widget_tune_looks, parent, false);
    // Callers passing true must also pass a non-null parent, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTuneLooksBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.adjust_action_container;
      ConstraintLayout adjustActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (adjustActionContainer == null) {
        break missingId;
      }

      id = R.id.adjust_container;
      ConstraintLayout adjustContainer = ViewBindings.findChildViewById(rootView, id);
      if (adjustContainer == null) {
        break missingId;
      }

      id = R.id.btn_apply;
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.loader_container;
      FrameLayout loaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (loaderContainer == null) {
        break missingId;
      }

      id = R.id.looks_groups;
      // findChildViewById is generic, so the TabLayout type is enforced by a cast here. A view
      // with this ID of another type throws ClassCastException, which the missing-ID path does not
      // report.
      TabLayout looksGroups = ViewBindings.findChildViewById(rootView, id);
      if (looksGroups == null) {
        break missingId;
      }

      id = R.id.looks_params_rv;
      RecyclerView looksParamsRv = ViewBindings.findChildViewById(rootView, id);
      if (looksParamsRv == null) {
        break missingId;
      }

      id = R.id.looks_preset_rv;
      RecyclerView looksPresetRv = ViewBindings.findChildViewById(rootView, id);
      if (looksPresetRv == null) {
        break missingId;
      }

      id = R.id.param_strength;
      Slider paramStrength = ViewBindings.findChildViewById(rootView, id);
      if (paramStrength == null) {
        break missingId;
      }

      id = R.id.param_strength_value;
      TextView paramStrengthValue = ViewBindings.findChildViewById(rootView, id);
      if (paramStrengthValue == null) {
        break missingId;
      }

      id = R.id.preset_name;
      TextView presetName = ViewBindings.findChildViewById(rootView, id);
      if (presetName == null) {
        break missingId;
      }

      id = R.id.presets_container;
      ConstraintLayout presetsContainer = ViewBindings.findChildViewById(rootView, id);
      if (presetsContainer == null) {
        break missingId;
      }

      // Casts the root to FrameLayout; a root of any other type throws ClassCastException even
      // though every child was found.
      return new WidgetTuneLooksBinding((FrameLayout) rootView, adjustActionContainer,
          adjustContainer, btnApply, btnCancel, loaderContainer, looksGroups, looksParamsRv,
          looksPresetRv, paramStrength, paramStrengthValue, presetName, presetsContainer);
    }
    // Only a break leads here, so id names the first null lookup. For example, with
    // adjust_action_container and adjust_container present but btn_apply absent, the message
    // carries btn_apply's package:id/entry resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
