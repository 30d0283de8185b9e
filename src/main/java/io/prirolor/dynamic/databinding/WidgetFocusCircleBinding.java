/*
 * Gives typed access to the two image views, circle_inner and circle_outer, inside the
 * widget_focus_circle layout, whose root must be a FrameLayout. Both inflate overloads hand the
 * fresh root to bind, which requires both children and throws naming the first one it cannot find.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

public final class WidgetFocusCircleBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView circleInner;

  @NonNull
  public final ImageView circleOuter;

  private WidgetFocusCircleBinding(@NonNull FrameLayout rootView, @NonNull ImageView circleInner,
      @NonNull ImageView circleOuter) {
    this.rootView = rootView;
    this.circleInner = circleInner;
    this.circleOuter = circleOuter;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetFocusCircleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetFocusCircleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so bind sees the FrameLayout root itself. A true attachToParent
    // then needs a non-null parent for addView.
    View root = inflater.inflate(R.layout.widget_focus_circle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetFocusCircleBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // circle_inner is checked first, so if both are missing the error names circle_inner.
    missingId: {
      id = R.id.circle_inner;
      ImageView circleInner = ViewBindings.findChildViewById(rootView, id);
      if (circleInner == null) {
        break missingId;
      }

      id = R.id.circle_outer;
      ImageView circleOuter = ViewBindings.findChildViewById(rootView, id);
      if (circleOuter == null) {
        break missingId;
      }

      // The FrameLayout cast fails with ClassCastException for any other root type.
      return new WidgetFocusCircleBinding((FrameLayout) rootView, circleInner, circleOuter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
