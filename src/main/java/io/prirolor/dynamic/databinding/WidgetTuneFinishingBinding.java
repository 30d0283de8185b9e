/*
 * Wraps an inflated widget_tune_finishing layout and exposes a parameter list, a strength slider
 * with its value text and a pro marker as final fields. Either inflate overload ends in bind,
 * which returns an instance only when all five children are found beneath the root and otherwise
 * throws naming the first missing one.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;

public final class WidgetTuneFinishingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView finishingParams;

  @NonNull
  public final Slider finishingStrength;

  @NonNull
  public final TextView finishingStrengthValue;

  /**
   * Typed as plain View, so bind checks only that pro_container exists, not what kind of view it
   * is.
   */
  @NonNull
  public final View proContainer;

  @NonNull
  public final ImageView proLabel;

  /**
   * Private; bind is the only caller and passes only references it has already checked.
   */
  private WidgetTuneFinishingBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView finishingParams, @NonNull Slider finishingStrength,
      @NonNull TextView finishingStrengthValue, @NonNull View proContainer,
      @NonNull ImageView proLabel) {
    this.rootView = rootView;
    this.finishingParams = finishingParams;
    this.finishingStrength = finishingStrength;
    this.finishingStrengthValue = finishingStrengthValue;
    this.proContainer = proContainer;
    this.proLabel = proLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTuneFinishingBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent with no attach, so no container layout params are applied to the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTuneFinishingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned view is this layout's root, which bind
    // expects; the parent, if any, only provides layout params.
    View root = inflater.inflate(R.layout.widget_tune_finishing, parent, false);
    // Requires a non-null parent whenever attachToParent is true, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTuneFinishingBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.finishing_params;
      RecyclerView finishingParams = ViewBindings.findChildViewById(rootView, id);
      if (finishingParams == null) {
        break missingId;
      }

      id = R.id.finishing_strength;
      // A view found under this ID that is not a Slider throws ClassCastException at this
      // assignment rather than a missing-ID error.
      Slider finishingStrength = ViewBindings.findChildViewById(rootView, id);
      if (finishingStrength == null) {
        break missingId;
      }

      id = R.id.finishing_strength_value;
      TextView finishingStrengthValue = ViewBindings.findChildViewById(rootView, id);
      if (finishingStrengthValue == null) {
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

      // The root must be a ConstraintLayout; otherwise this cast throws after all five lookups
      // pass.
      return new WidgetTuneFinishingBinding((ConstraintLayout) rootView, finishingParams,
          finishingStrength, finishingStrengthValue, proContainer, proLabel);
    }
    // Reached only by break, with id left at the failed lookup; for example, a missing pro_label
    // yields a message naming pro_label even though pro_container was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
