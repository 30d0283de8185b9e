/*
 * Binds R.layout.item_param, whose FrameLayout root must contain a TextView with id param_name;
 * inflate hands the root to bind, which throws if that view is absent.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

public final class ItemParamBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView paramName;

  private ItemParamBinding(@NonNull FrameLayout rootView, @NonNull TextView paramName) {
    this.rootView = rootView;
    this.paramName = paramName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemParamBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attach, the returned root is detached and has no layout params
    // from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemParamBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false stays fixed so inflate returns the inflated root rather than parent; attaching
    // happens on the next line instead.
    View root = inflater.inflate(R.layout.item_param, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemParamBinding bind(@NonNull View rootView) {
    // Kept even with a single lookup, so the failure path below can resolve the name of the id
    // that was being searched.
    int id;
    missingId: {
      id = R.id.param_name;
      TextView paramName = ViewBindings.findChildViewById(rootView, id);
      if (paramName == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root; any other root type fails with ClassCastException.
      return new ItemParamBinding((FrameLayout) rootView, paramName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
