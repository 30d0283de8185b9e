/*
 * Gives typed access to the four required child views of the widget_beautify_hint layout, whose
 * root must be a ConstraintLayout. Inflating with either overload routes through bind, which
 * checks each child in turn and constructs the holder only after all four are found.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

import io.prirolor.dynamic.R;

public final class WidgetBeautifyHintBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ShapeableImageView adjust;

  @NonNull
  public final MaterialCardView hintDesc;

  @NonNull
  public final ImageView hintFinger;

  @NonNull
  public final MaterialCardView hintPointer;

  private WidgetBeautifyHintBinding(@NonNull ConstraintLayout rootView,
      @NonNull ShapeableImageView adjust, @NonNull MaterialCardView hintDesc,
      @NonNull ImageView hintFinger, @NonNull MaterialCardView hintPointer) {
    this.rootView = rootView;
    this.adjust = adjust;
    this.hintDesc = hintDesc;
    this.hintFinger = hintFinger;
    this.hintPointer = hintPointer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetBeautifyHintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetBeautifyHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so bind gets the layout root. When attachToParent is true it
    // is then added with addView, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.widget_beautify_hint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetBeautifyHintBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Lookups run adjust, hint_desc, hint_finger, hint_pointer, and the first null jumps past the
    // return. For example, if only hint_pointer is missing, three lookups succeed and the fourth
    // sets id to hint_pointer before breaking.
    missingId: {
      id = R.id.adjust;
      ShapeableImageView adjust = ViewBindings.findChildViewById(rootView, id);
      if (adjust == null) {
        break missingId;
      }

      id = R.id.hint_desc;
      MaterialCardView hintDesc = ViewBindings.findChildViewById(rootView, id);
      if (hintDesc == null) {
        break missingId;
      }

      id = R.id.hint_finger;
      ImageView hintFinger = ViewBindings.findChildViewById(rootView, id);
      if (hintFinger == null) {
        break missingId;
      }

      id = R.id.hint_pointer;
      MaterialCardView hintPointer = ViewBindings.findChildViewById(rootView, id);
      if (hintPointer == null) {
        break missingId;
      }

      // Casting the root last means a wrong root type surfaces as ClassCastException only after
      // all children are found.
      return new WidgetBeautifyHintBinding((ConstraintLayout) rootView, adjust, hintDesc,
          hintFinger, hintPointer);
    }
    // The resource name of the missing id, not its raw number, goes into the NullPointerException
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
