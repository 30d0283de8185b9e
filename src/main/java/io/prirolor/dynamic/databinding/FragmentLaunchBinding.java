/*
 * Binds the fragment_launch layout, whose only required child is an AnimatedSvgView. The inflate
 * overloads build the tree and pass its root to bind. bind returns an instance only when that
 * child is found and otherwise throws a NullPointerException naming its id.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jaredrummler.android.widget.AnimatedSvgView;

import io.prirolor.dynamic.R;

public final class FragmentLaunchBinding implements ViewBinding {
  /**
   * bind casts the root it receives to ConstraintLayout, so a root of another type throws
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AnimatedSvgView animatedSvgView;

  private FragmentLaunchBinding(@NonNull ConstraintLayout rootView,
      @NonNull AnimatedSvgView animatedSvgView) {
    this.rootView = rootView;
    this.animatedSvgView = animatedSvgView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLaunchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLaunchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the layout's own root, not parent, is returned for bind. parent must
    // be non-null if attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_launch, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLaunchBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a break can only leave id equal to R.id.animated_svg_view, so the
    // message always names that view.
    missingId: {
      id = R.id.animated_svg_view;
      AnimatedSvgView animatedSvgView = ViewBindings.findChildViewById(rootView, id);
      if (animatedSvgView == null) {
        break missingId;
      }

      return new FragmentLaunchBinding((ConstraintLayout) rootView, animatedSvgView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
