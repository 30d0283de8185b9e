/*
 * Wraps an inflated widget_tune_beautify layout, whose root is a FrameLayout, and exposes its
 * thirteen children as final, typed fields. These are containers, a tab strip, two recycler views,
 * apply and cancel buttons, a strength slider with its labels, and a pro marker. Inflation through
 * either overload ends in bind. bind resolves the children in a fixed order and either returns an
 * instance whose every field is non-null or throws naming the first absent ID. Lookups search only
 * beneath the given root, so IDs that other tune layouts also use do not clash.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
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

public final class WidgetTuneBeautifyBinding implements ViewBinding {
  /**
   * Unlike the auto, finishing and tools bindings, this root is a FrameLayout; bind casts to that
   * type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout adjustActionContainer;

  @NonNull
  public final ConstraintLayout adjustContainer;

  @NonNull
  public final TabLayout beautifyParamsGroups;

  @NonNull
  public final RecyclerView beautifyParamsRv;

  @NonNull
  public final RecyclerView beautifyPresetRv;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final FrameLayout loaderContainer;

  @NonNull
  public final Slider paramStrength;

  @NonNull
  public final TextView paramStrengthValue;

  @NonNull
  public final TextView presetName;

  /**
   * Declared as plain View, so any view type carrying pro_container satisfies bind; only its
   * presence is checked.
   */
  @NonNull
  public final View proContainer;

  @NonNull
  public final ImageView proLabel;

  /**
   * Private, so instances come only from bind, which has already verified all thirteen arguments.
   */
  private WidgetTuneBeautifyBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout adjustActionContainer, @NonNull ConstraintLayout adjustContainer,
      @NonNull TabLayout beautifyParamsGroups, @NonNull RecyclerView beautifyParamsRv,
      @NonNull RecyclerView beautifyPresetRv, @NonNull MaterialButton btnApply,
      @NonNull MaterialButton btnCancel, @NonNull FrameLayout loaderContainer,
      @NonNull Slider paramStrength, @NonNull TextView paramStrengthValue,
      @NonNull TextView presetName, @NonNull View proContainer, @NonNull ImageView proLabel) {
    this.rootView = rootView;
    this.adjustActionContainer = adjustActionContainer;
    this.adjustContainer = adjustContainer;
    this.beautifyParamsGroups = beautifyParamsGroups;
    this.beautifyParamsRv = beautifyParamsRv;
    this.beautifyPresetRv = beautifyPresetRv;
    this.btnApply = btnApply;
    this.btnCancel = btnCancel;
    this.loaderContainer = loaderContainer;
    this.paramStrength = paramStrength;
    this.paramStrengthValue = paramStrengthValue;
    this.presetName = presetName;
    this.proContainer = proContainer;
    this.proLabel = proLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTuneBeautifyBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attach: the root is created without container layout params and is not
    // added anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTuneBeautifyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that bind receives the inflated layout's own root; when
    // a parent is given, it only supplies layout params.
    View root = inflater.inflate(R.layout.widget_tune_beautify, parent, false);
    // A true attachToParent with a null parent makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTuneBeautifyBinding bind(@NonNull View rootView) {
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

      id = R.id.beautify_params_groups;
      // The generic lookup is cast to TabLayout on assignment, so a view with this ID but another
      // type throws ClassCastException instead of reaching the missing-ID report.
      TabLayout beautifyParamsGroups = ViewBindings.findChildViewById(rootView, id);
      if (beautifyParamsGroups == null) {
        break missingId;
      }

      id = R.id.beautify_params_rv;
      RecyclerView beautifyParamsRv = ViewBindings.findChildViewById(rootView, id);
      if (beautifyParamsRv == null) {
        break missingId;
      }

      id = R.id.beautify_preset_rv;
      RecyclerView beautifyPresetRv = ViewBindings.findChildViewById(rootView, id);
      if (beautifyPresetRv == null) {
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

      id = R.id.pro_container;
      View proContainer = ViewBindings.findChildViewById(rootView, id);
      if (proContainer == null) {
        break missingId;
      }

      id = R.id.pro_label;
      ImageView proLabel = ViewBindings.findChildViewById(rootView, id);
      if (proLabel == null) {
        break missingId;
      }

      // The FrameLayout cast is the last check; a root of another type fails here only after every
      // child lookup has succeeded.
      return new WidgetTuneBeautifyBinding((FrameLayout) rootView, adjustActionContainer,
          adjustContainer, beautifyParamsGroups, beautifyParamsRv, beautifyPresetRv, btnApply,
          btnCancel, loaderContainer, paramStrength, paramStrengthValue, presetName, proContainer,
          proLabel);
    }
    // Only a break reaches this line, so id is the ID whose lookup returned null. For example, if
    // the first six views exist but loader_container does not, id is R.id.loader_container and the
    // message shows its package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
