/*
 * Wraps an inflated widget_tune_auto layout and exposes its slider, value label and four buttons
 * as final, typed fields. Both inflate overloads end in bind, and callers may also pass an already
 * inflated view to bind directly. bind resolves every child once and throws if any is absent, so
 * each field of a returned instance is non-null.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;

public final class WidgetTuneAutoBinding implements ViewBinding {
  /**
   * The layout's top-level view; bind casts the given root to ConstraintLayout before storing it
   * here.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Slider aiSlider;

  @NonNull
  public final TextView aiSliderValue;

  @NonNull
  public final MaterialButton btnCrop;

  @NonNull
  public final MaterialButton btnItems;

  @NonNull
  public final MaterialButton btnSceneLabel;

  @NonNull
  public final MaterialButton btnSync;

  /**
   * Private, so bind is the only way to build an instance; it stores the references without
   * further checks.
   */
  private WidgetTuneAutoBinding(@NonNull ConstraintLayout rootView, @NonNull Slider aiSlider,
      @NonNull TextView aiSliderValue, @NonNull MaterialButton btnCrop,
      @NonNull MaterialButton btnItems, @NonNull MaterialButton btnSceneLabel,
      @NonNull MaterialButton btnSync) {
    this.rootView = rootView;
    this.aiSlider = aiSlider;
    this.aiSliderValue = aiSliderValue;
    this.btnCrop = btnCrop;
    this.btnItems = btnItems;
    this.btnSceneLabel = btnSceneLabel;
    this.btnSync = btnSync;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTuneAutoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no layout params from a container and is
    // left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTuneAutoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given, so the parent only supplies
    // layout params; attaching happens separately below.
    View root = inflater.inflate(R.layout.widget_tune_auto, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTuneAutoBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.ai_slider;
      Slider aiSlider = ViewBindings.findChildViewById(rootView, id);
      if (aiSlider == null) {
        break missingId;
      }

      id = R.id.ai_slider_value;
      TextView aiSliderValue = ViewBindings.findChildViewById(rootView, id);
      if (aiSliderValue == null) {
        break missingId;
      }

      id = R.id.btn_crop;
      MaterialButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btn_items;
      MaterialButton btnItems = ViewBindings.findChildViewById(rootView, id);
      if (btnItems == null) {
        break missingId;
      }

      id = R.id.btn_scene_label;
      MaterialButton btnSceneLabel = ViewBindings.findChildViewById(rootView, id);
      if (btnSceneLabel == null) {
        break missingId;
      }

      id = R.id.btn_sync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      // Casts the root to ConstraintLayout; a root of another type throws ClassCastException here,
      // after all six lookups have succeeded.
      return new WidgetTuneAutoBinding((ConstraintLayout) rootView, aiSlider, aiSliderValue,
          btnCrop, btnItems, btnSceneLabel, btnSync);
    }
    // Reached only through a break, so id still holds the failed lookup. For example, if ai_slider
    // is found but ai_slider_value is not, the message carries the full package:id/entry name of
    // ai_slider_value.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
