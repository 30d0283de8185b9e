/*
 * Binds R.layout.item_tab, giving typed access to pro_label, tab_badge and tab_title under a
 * ConstraintLayout root. inflate creates the tree and always ends in bind. bind looks up the three
 * ids in that order and either constructs the binding or throws, naming the first one that is
 * absent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.prirolor.dynamic.R;

public final class ItemTabBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView proLabel;

  @NonNull
  public final ImageView tabBadge;

  @NonNull
  public final TextView tabTitle;

  /**
   * Private, so every instance has passed bind's null checks.
   */
  private ItemTabBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView proLabel,
      @NonNull ImageView tabBadge, @NonNull TextView tabTitle) {
    this.rootView = rootView;
    this.proLabel = proLabel;
    this.tabBadge = tabBadge;
    this.tabTitle = tabTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, which leaves the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTabBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Parent is passed only for layout params; attachToRoot stays false so that the call returns
    // the item root for bind.
    View root = inflater.inflate(R.layout.item_tab, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTabBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.pro_label;
      ImageView proLabel = ViewBindings.findChildViewById(rootView, id);
      if (proLabel == null) {
        break missingId;
      }

      id = R.id.tab_badge;
      ImageView tabBadge = ViewBindings.findChildViewById(rootView, id);
      if (tabBadge == null) {
        break missingId;
      }

      id = R.id.tab_title;
      TextView tabTitle = ViewBindings.findChildViewById(rootView, id);
      if (tabTitle == null) {
        break missingId;
      }

      // Reached only when proLabel, tabBadge and tabTitle are all non-null; the root must be a
      // ConstraintLayout.
      return new ItemTabBinding((ConstraintLayout) rootView, proLabel, tabBadge, tabTitle);
    }
    // Example: when tab_badge is missing, getResourceName turns R.id.tab_badge into
    // io.prirolor.dynamic:id/tab_badge for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
