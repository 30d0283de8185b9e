/*
 * Gives typed access to the seven required child views of the widget_compare layout under a
 * ConstraintLayout root: a divider, a guideline, a slider, and a label and preview image for each
 * of the stock and mod sides. Inflation always passes through bind, which must find every child
 * before it builds the holder. A layout missing any of them therefore fails at bind time rather
 * than on first use.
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
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;

public final class WidgetCompareBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View compareDivider;

  @NonNull
  public final Guideline compareGuide;

  @NonNull
  public final Slider compareSlider;

  @NonNull
  public final TextView modLabel;

  @NonNull
  public final ImageView modPreview;

  @NonNull
  public final TextView stockLabel;

  @NonNull
  public final ImageView stockPreview;

  private WidgetCompareBinding(@NonNull ConstraintLayout rootView, @NonNull View compareDivider,
      @NonNull Guideline compareGuide, @NonNull Slider compareSlider, @NonNull TextView modLabel,
      @NonNull ImageView modPreview, @NonNull TextView stockLabel,
      @NonNull ImageView stockPreview) {
    this.rootView = rootView;
    this.compareDivider = compareDivider;
    this.compareGuide = compareGuide;
    this.compareSlider = compareSlider;
    this.modLabel = modLabel;
    this.modPreview = modPreview;
    this.stockLabel = stockLabel;
    this.stockPreview = stockPreview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCompareBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root carries no container layout params and is left for the
    // caller to add.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so inflate returns the layout root for bind. The optional
    // attach is done afterwards by addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.widget_compare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCompareBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Seven lookups run in declaration order. If compare_slider is missing, compare_divider and
    // compare_guide are found, the third lookup returns null, id still holds compare_slider, and
    // control drops to the throw.
    missingId: {
      id = R.id.compare_divider;
      View compareDivider = ViewBindings.findChildViewById(rootView, id);
      if (compareDivider == null) {
        break missingId;
      }

      id = R.id.compare_guide;
      Guideline compareGuide = ViewBindings.findChildViewById(rootView, id);
      if (compareGuide == null) {
        break missingId;
      }

      id = R.id.compare_slider;
      Slider compareSlider = ViewBindings.findChildViewById(rootView, id);
      if (compareSlider == null) {
        break missingId;
      }

      id = R.id.mod_label;
      TextView modLabel = ViewBindings.findChildViewById(rootView, id);
      if (modLabel == null) {
        break missingId;
      }

      id = R.id.mod_preview;
      ImageView modPreview = ViewBindings.findChildViewById(rootView, id);
      if (modPreview == null) {
        break missingId;
      }

      id = R.id.stock_label;
      TextView stockLabel = ViewBindings.findChildViewById(rootView, id);
      if (stockLabel == null) {
        break missingId;
      }

      id = R.id.stock_preview;
      ImageView stockPreview = ViewBindings.findChildViewById(rootView, id);
      if (stockPreview == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned non-null; the root cast can still throw
      // ClassCastException.
      return new WidgetCompareBinding((ConstraintLayout) rootView, compareDivider, compareGuide,
          compareSlider, modLabel, modPreview, stockLabel, stockPreview);
    }
    // The message names only the first missing view; later ones are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
