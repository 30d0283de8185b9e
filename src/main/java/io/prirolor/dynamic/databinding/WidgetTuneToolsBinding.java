/*
 * Wraps an inflated widget_tune_tools layout and exposes a strength slider with its value text, a
 * pro marker, a group tab strip and a parameter list as final fields. Both inflate overloads end
 * in bind, which finds each child beneath the root in a fixed order. It returns an instance only
 * when all six are present and otherwise throws naming the first ID not found.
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
import com.google.android.material.tabs.TabLayout;

import io.prirolor.dynamic.R;

public final class WidgetTuneToolsBinding implements ViewBinding {
  /**
   * Root of the layout, cast to ConstraintLayout by bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Slider paramStrength;

  @NonNull
  public final TextView paramStrengthValue;

  /**
   * Plain View type, so bind only requires that some view with pro_container exists.
   */
  @NonNull
  public final View proContainer;

  @NonNull
  public final ImageView proLabel;

  @NonNull
  public final TabLayout toolsGroups;

  @NonNull
  public final RecyclerView toolsParams;

  /**
   * Private, reachable only from bind after all six lookups have succeeded.
   */
  private WidgetTuneToolsBinding(@NonNull ConstraintLayout rootView, @NonNull Slider paramStrength,
      @NonNull TextView paramStrengthValue, @NonNull View proContainer, @NonNull ImageView proLabel,
      @NonNull TabLayout toolsGroups, @NonNull RecyclerView toolsParams) {
    this.rootView = rootView;
    this.paramStrength = paramStrength;
    this.paramStrengthValue = paramStrengthValue;
    this.proContainer = proContainer;
    this.proLabel = proLabel;
    this.toolsGroups = toolsGroups;
    this.toolsParams = toolsParams;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTuneToolsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root is returned detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTuneToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns this layout's root for bind; a given parent
    // only lends layout params.
    View root = inflater.inflate(R.layout.widget_tune_tools, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTuneToolsBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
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

      id = R.id.tools_groups;
      // The assignment casts to TabLayout, so a differently typed view with this ID throws
      // ClassCastException rather than a missing-ID report.
      TabLayout toolsGroups = ViewBindings.findChildViewById(rootView, id);
      if (toolsGroups == null) {
        break missingId;
      }

      id = R.id.tools_params;
      RecyclerView toolsParams = ViewBindings.findChildViewById(rootView, id);
      if (toolsParams == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after all child
      // lookups pass.
      return new WidgetTuneToolsBinding((ConstraintLayout) rootView, paramStrength,
          paramStrengthValue, proContainer, proLabel, toolsGroups, toolsParams);
    }
    // Reached only through break, so id is the failed lookup. For example, if tools_groups is
    // absent, id is R.id.tools_groups and the message shows its package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
