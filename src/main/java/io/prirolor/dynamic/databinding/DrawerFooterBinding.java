/*
 * Binds the policy, terms and version text views of R.layout.drawer_footer to fields. It is used
 * on its own through inflate, and also nested: ActivityMainBinding.bind calls bind on the included
 * footer view. bind resolves action_policy, action_terms and app_version in that order. It throws
 * a NullPointerException naming the first one not found.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

/**
 * Holds R.layout.drawer_footer, the links and version line at the bottom of the drawer.
 */
public final class DrawerFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView actionPolicy;

  @NonNull
  public final TextView actionTerms;

  @NonNull
  public final TextView appVersion;

  private DrawerFooterBinding(@NonNull LinearLayout rootView, @NonNull TextView actionPolicy,
      @NonNull TextView actionTerms, @NonNull TextView appVersion) {
    this.rootView = rootView;
    this.actionPolicy = actionPolicy;
    this.actionTerms = actionTerms;
    this.appVersion = appVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only, with attaching left to the check below.
    View root = inflater.inflate(R.layout.drawer_footer, parent, false);
    // Only a non-null parent may be attached to; the one-argument overload passes null with false.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerFooterBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search, so a break carries the failing ID out of the block.
    missingId: {
      id = R.id.action_policy;
      TextView actionPolicy = ViewBindings.findChildViewById(rootView, id);
      if (actionPolicy == null) {
        break missingId;
      }

      id = R.id.action_terms;
      TextView actionTerms = ViewBindings.findChildViewById(rootView, id);
      if (actionTerms == null) {
        break missingId;
      }

      id = R.id.app_version;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      // The root is cast unchecked; when bound from the drawer, the include's root has to be a
      // LinearLayout.
      return new DrawerFooterBinding((LinearLayout) rootView, actionPolicy, actionTerms,
          appVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
