/*
 * Binds the fragment_intro_info layout to fourteen typed views. Three of them are panels,
 * info_main, info_learn and info_join, and each panel comes with its own icon and message view; a
 * header, a title, a message, a step indicator and a next button complete the set. inflate builds
 * the tree and passes its root to bind. bind looks up the ids in a fixed order and calls the
 * private constructor only once every one is found, so each field of an instance is non-null. The
 * first missing id stops binding with a NullPointerException that names it.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;
import io.prirolor.dynamic.widget.IntroProgress;

public final class FragmentIntroInfoBinding implements ViewBinding {
  /**
   * The root is cast to ConstraintLayout inside bind, so a root of another type throws
   * ClassCastException even when every child was found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final LinearLayout infoHeader;

  /**
   * infoJoin, infoJoinIc and infoJoinMsg are bound independently. The icon and message are
   * searched for from the root, not from within infoJoin, so their ids must resolve under the root
   * on their own. The same holds for the learn and main sets.
   */
  @NonNull
  public final ConstraintLayout infoJoin;

  @NonNull
  public final ImageView infoJoinIc;

  @NonNull
  public final TextView infoJoinMsg;

  @NonNull
  public final ConstraintLayout infoLearn;

  @NonNull
  public final ImageView infoLearnIc;

  @NonNull
  public final TextView infoLearnMsg;

  @NonNull
  public final ConstraintLayout infoMain;

  @NonNull
  public final ImageView infoMainIc;

  @NonNull
  public final TextView infoMainMsg;

  @NonNull
  public final TextView infoMessage;

  @NonNull
  public final TextView infoTitle;

  @NonNull
  public final IntroProgress stepLevel;

  /**
   * Private and reached only from bind. The parameters include several runs of the same type, such
   * as the three ConstraintLayout panels and the five TextViews, so reordering the arguments would
   * still compile but bind the wrong views.
   */
  private FragmentIntroInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnNext, @NonNull LinearLayout infoHeader,
      @NonNull ConstraintLayout infoJoin, @NonNull ImageView infoJoinIc,
      @NonNull TextView infoJoinMsg, @NonNull ConstraintLayout infoLearn,
      @NonNull ImageView infoLearnIc, @NonNull TextView infoLearnMsg,
      @NonNull ConstraintLayout infoMain, @NonNull ImageView infoMainIc,
      @NonNull TextView infoMainMsg, @NonNull TextView infoMessage, @NonNull TextView infoTitle,
      @NonNull IntroProgress stepLevel) {
    this.rootView = rootView;
    this.btnNext = btnNext;
    this.infoHeader = infoHeader;
    this.infoJoin = infoJoin;
    this.infoJoinIc = infoJoinIc;
    this.infoJoinMsg = infoJoinMsg;
    this.infoLearn = infoLearn;
    this.infoLearnIc = infoLearnIc;
    this.infoLearnMsg = infoLearnMsg;
    this.infoMain = infoMain;
    this.infoMainIc = infoMainIc;
    this.infoMainMsg = infoMainMsg;
    this.infoMessage = infoMessage;
    this.infoTitle = infoTitle;
    this.stepLevel = stepLevel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the root has no container layout params and is not attached.
   */
  @NonNull
  public static FragmentIntroInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIntroInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach set to false so the layout's own root is returned for bind. The parent
    // only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_intro_info, parent, false);
    // parent.addView is called directly, so attachToParent true with a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIntroInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so that a break reports the failed id. For example, if
    // info_learn_ic is missing, the six lookups before it succeed, id stays R.id.info_learn_ic,
    // and the seven after it are skipped.
    missingId: {
      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.info_header;
      LinearLayout infoHeader = ViewBindings.findChildViewById(rootView, id);
      if (infoHeader == null) {
        break missingId;
      }

      id = R.id.info_join;
      ConstraintLayout infoJoin = ViewBindings.findChildViewById(rootView, id);
      if (infoJoin == null) {
        break missingId;
      }

      id = R.id.info_join_ic;
      ImageView infoJoinIc = ViewBindings.findChildViewById(rootView, id);
      if (infoJoinIc == null) {
        break missingId;
      }

      id = R.id.info_join_msg;
      TextView infoJoinMsg = ViewBindings.findChildViewById(rootView, id);
      if (infoJoinMsg == null) {
        break missingId;
      }

      id = R.id.info_learn;
      ConstraintLayout infoLearn = ViewBindings.findChildViewById(rootView, id);
      if (infoLearn == null) {
        break missingId;
      }

      id = R.id.info_learn_ic;
      ImageView infoLearnIc = ViewBindings.findChildViewById(rootView, id);
      if (infoLearnIc == null) {
        break missingId;
      }

      id = R.id.info_learn_msg;
      TextView infoLearnMsg = ViewBindings.findChildViewById(rootView, id);
      if (infoLearnMsg == null) {
        break missingId;
      }

      id = R.id.info_main;
      ConstraintLayout infoMain = ViewBindings.findChildViewById(rootView, id);
      if (infoMain == null) {
        break missingId;
      }

      id = R.id.info_main_ic;
      ImageView infoMainIc = ViewBindings.findChildViewById(rootView, id);
      if (infoMainIc == null) {
        break missingId;
      }

      id = R.id.info_main_msg;
      TextView infoMainMsg = ViewBindings.findChildViewById(rootView, id);
      if (infoMainMsg == null) {
        break missingId;
      }

      id = R.id.info_message;
      TextView infoMessage = ViewBindings.findChildViewById(rootView, id);
      if (infoMessage == null) {
        break missingId;
      }

      id = R.id.info_title;
      TextView infoTitle = ViewBindings.findChildViewById(rootView, id);
      if (infoTitle == null) {
        break missingId;
      }

      id = R.id.step_level;
      IntroProgress stepLevel = ViewBindings.findChildViewById(rootView, id);
      if (stepLevel == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeeded.
      return new FragmentIntroInfoBinding((ConstraintLayout) rootView, btnNext, infoHeader,
          infoJoin, infoJoinIc, infoJoinMsg, infoLearn, infoLearnIc, infoLearnMsg, infoMain,
          infoMainIc, infoMainMsg, infoMessage, infoTitle, stepLevel);
    }
    // The failed numeric id becomes its resource name, such as one ending in id/info_learn_ic, and
    // is joined to the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
