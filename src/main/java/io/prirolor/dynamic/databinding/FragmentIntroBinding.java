/*
 * Binds the fragment_intro layout to six typed views. These include two custom widgets from this
 * app, CompareView and IntroProgress, alongside standard text views, a frame and a button. The
 * inflate overloads build the view tree and pass its root to bind. bind checks each id in turn and
 * constructs an instance only when all six were found, so no field is ever null. A missing id ends
 * binding with a NullPointerException naming it.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;
import io.prirolor.dynamic.widget.IntroProgress;
import io.prirolor.dynamic.widget.compare.CompareView;

public final class FragmentIntroBinding implements ViewBinding {
  /**
   * bind casts the view it receives to ConstraintLayout, so a root of another type throws
   * ClassCastException after the lookups.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final CompareView compareView;

  @NonNull
  public final TextView introMessage;

  @NonNull
  public final TextView introTitle;

  @NonNull
  public final FrameLayout statusBarDim;

  @NonNull
  public final IntroProgress stepLevel;

  private FragmentIntroBinding(@NonNull ConstraintLayout rootView, @NonNull MaterialButton btnNext,
      @NonNull CompareView compareView, @NonNull TextView introMessage,
      @NonNull TextView introTitle, @NonNull FrameLayout statusBarDim,
      @NonNull IntroProgress stepLevel) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.compareView = compareView;
    this.introMessage = introMessage;
    this.introTitle = introTitle;
    this.statusBarDim = statusBarDim;
    this.stepLevel = stepLevel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIntroBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached so the layout's own root comes back. When
   * attachToParent is true, it is then added to parent, which must be non-null.
   */
  @NonNull
  public static FragmentIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_intro, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIntroBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before every lookup, so a break leaves the id of the first missing view.
    // If intro_title is absent, btn_next, compare_view and intro_message have already been found,
    // and step_level is never looked up.
    missingId: {
      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.compare_view;
      // The lookup returns the view cast to the declared type. If the view under this id is not a
      // CompareView, binding fails with ClassCastException rather than through the missing-id
      // path.
      CompareView compareView = ViewBindings.findChildViewById(rootView, id);
      if (compareView == null) {
        break missingId;
      }

      id = R.id.intro_message;
      TextView introMessage = ViewBindings.findChildViewById(rootView, id);
      if (introMessage == null) {
        break missingId;
      }

      id = R.id.intro_title;
      TextView introTitle = ViewBindings.findChildViewById(rootView, id);
      if (introTitle == null) {
        break missingId;
      }

      id = R.id.status_bar_dim;
      FrameLayout statusBarDim = ViewBindings.findChildViewById(rootView, id);
      if (statusBarDim == null) {
        break missingId;
      }

      id = R.id.step_level;
      IntroProgress stepLevel = ViewBindings.findChildViewById(rootView, id);
      if (stepLevel == null) {
        break missingId;
      }

      // Runs only after all six lookups returned views.
      return new FragmentIntroBinding((ConstraintLayout) rootView, btnNext, compareView,
          introMessage, introTitle, statusBarDim, stepLevel);
    }
    // getResourceName gives a package:id/name string for the failed id, which ends the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
