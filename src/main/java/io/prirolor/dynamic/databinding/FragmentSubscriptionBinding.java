/*
 * Inflates the fragment_subscription layout, whose root is a NestedScrollView, and binds fourteen
 * descendant views, three of them ProWidget instances, to public final fields. inflate always
 * finishes in bind. bind checks each id under the root in a fixed order and builds the instance
 * through the private constructor only when none is missing. A missing id aborts the walk with a
 * NullPointerException carrying that id's resource name.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import io.prirolor.dynamic.R;
import io.prirolor.dynamic.ui.subscription.ProWidget;

public final class FragmentSubscriptionBinding implements ViewBinding {
  /**
   * The root is typed NestedScrollView, unlike the other fields, which are found by id; bind casts
   * the passed view to this type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView btnPolicy;

  @NonNull
  public final MaterialButton btnSubscribe;

  @NonNull
  public final TextView btnTerms;

  @NonNull
  public final FrameLayout loaderContainer;

  @NonNull
  public final LinearLayout proBenefits;

  @NonNull
  public final TextView proItemHint;

  /**
   * proLifetime, proMonth and proYear share one type, so only the id decides which widget lands in
   * which field; an exchanged id would bind without any error.
   */
  @NonNull
  public final ProWidget proLifetime;

  @NonNull
  public final TextView proMiddle;

  @NonNull
  public final ProWidget proMonth;

  @NonNull
  public final TextView proTitle;

  @NonNull
  public final ProWidget proYear;

  @NonNull
  public final ImageView subsLogo;

  @NonNull
  public final TextView subsPrivacy;

  /**
   * A second NestedScrollView, distinct from the root: it is found by id beneath the root, while
   * the root itself is never matched by a child lookup.
   */
  @NonNull
  public final NestedScrollView subsPrivacyContainer;

  private FragmentSubscriptionBinding(@NonNull NestedScrollView rootView,
      @NonNull TextView btnPolicy, @NonNull MaterialButton btnSubscribe, @NonNull TextView btnTerms,
      @NonNull FrameLayout loaderContainer, @NonNull LinearLayout proBenefits,
      @NonNull TextView proItemHint, @NonNull ProWidget proLifetime, @NonNull TextView proMiddle,
      @NonNull ProWidget proMonth, @NonNull TextView proTitle, @NonNull ProWidget proYear,
      @NonNull ImageView subsLogo, @NonNull TextView subsPrivacy,
      @NonNull NestedScrollView subsPrivacyContainer) {
    this.rootView = rootView;
    this.btnPolicy = btnPolicy;
    this.btnSubscribe = btnSubscribe;
    this.btnTerms = btnTerms;
    this.loaderContainer = loaderContainer;
    this.proBenefits = proBenefits;
    this.proItemHint = proItemHint;
    this.proLifetime = proLifetime;
    this.proMiddle = proMiddle;
    this.proMonth = proMonth;
    this.proTitle = proTitle;
    this.proYear = proYear;
    this.subsLogo = subsLogo;
    this.subsPrivacy = subsPrivacy;
    this.subsPrivacyContainer = subsPrivacyContainer;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root's layout_ attributes have nothing to produce layout params
    // and are ignored.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and calling addView afterwards keeps parent's layout params on the root
    // whatever the flag says.
    View root = inflater.inflate(R.layout.fragment_subscription, parent, false);
    // Needs a non-null parent whenever attachToParent is true, as addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out so the first missing id is reported.
    int id;
    missingId: {
      // id is set before every lookup, so leaving the labeled block leaves it on the failing id;
      // with btn_terms and subs_logo both absent, only btn_terms is named.
      id = R.id.btn_policy;
      TextView btnPolicy = ViewBindings.findChildViewById(rootView, id);
      if (btnPolicy == null) {
        break missingId;
      }

      id = R.id.btn_subscribe;
      MaterialButton btnSubscribe = ViewBindings.findChildViewById(rootView, id);
      if (btnSubscribe == null) {
        break missingId;
      }

      id = R.id.btn_terms;
      TextView btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.loader_container;
      FrameLayout loaderContainer = ViewBindings.findChildViewById(rootView, id);
      if (loaderContainer == null) {
        break missingId;
      }

      id = R.id.pro_benefits;
      LinearLayout proBenefits = ViewBindings.findChildViewById(rootView, id);
      if (proBenefits == null) {
        break missingId;
      }

      id = R.id.pro_item_hint;
      TextView proItemHint = ViewBindings.findChildViewById(rootView, id);
      if (proItemHint == null) {
        break missingId;
      }

      id = R.id.pro_lifetime;
      ProWidget proLifetime = ViewBindings.findChildViewById(rootView, id);
      if (proLifetime == null) {
        break missingId;
      }

      id = R.id.pro_middle;
      TextView proMiddle = ViewBindings.findChildViewById(rootView, id);
      if (proMiddle == null) {
        break missingId;
      }

      id = R.id.pro_month;
      ProWidget proMonth = ViewBindings.findChildViewById(rootView, id);
      if (proMonth == null) {
        break missingId;
      }

      id = R.id.pro_title;
      TextView proTitle = ViewBindings.findChildViewById(rootView, id);
      if (proTitle == null) {
        break missingId;
      }

      id = R.id.pro_year;
      ProWidget proYear = ViewBindings.findChildViewById(rootView, id);
      if (proYear == null) {
        break missingId;
      }

      id = R.id.subs_logo;
      ImageView subsLogo = ViewBindings.findChildViewById(rootView, id);
      if (subsLogo == null) {
        break missingId;
      }

      id = R.id.subs_privacy;
      TextView subsPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (subsPrivacy == null) {
        break missingId;
      }

      id = R.id.subs_privacy_container;
      // If a view of another class carries subs_privacy_container, this assignment throws
      // ClassCastException instead of taking the missing-id path.
      NestedScrollView subsPrivacyContainer = ViewBindings.findChildViewById(rootView, id);
      if (subsPrivacyContainer == null) {
        break missingId;
      }

      // The cast demands a NestedScrollView root; a different root class fails here even though
      // every child lookup succeeded.
      return new FragmentSubscriptionBinding((NestedScrollView) rootView, btnPolicy, btnSubscribe,
          btnTerms, loaderContainer, proBenefits, proItemHint, proLifetime, proMiddle, proMonth,
          proTitle, proYear, subsLogo, subsPrivacy, subsPrivacyContainer);
    }
    // Converts the numeric id to a readable package:type/entry name for the exception text, for
    // example io.prirolor.dynamic:id/pro_year.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
