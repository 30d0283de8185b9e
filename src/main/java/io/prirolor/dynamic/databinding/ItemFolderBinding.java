/*
 * Wraps a view tree inflated from R.layout.item_folder and keeps typed references to four of its
 * children, so callers need no repeated id lookups. Both inflate overloads end in bind. bind
 * resolves each child by id in a fixed order, then either builds the binding or throws, naming the
 * first id it could not find. The binding keeps no state beyond the final references set once in
 * the constructor.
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

import com.google.android.material.card.MaterialCardView;

import io.prirolor.dynamic.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final MaterialCardView thumbnailCard;

  /**
   * Private, so instances come only from bind, after every lookup has returned a non-null view.
   */
  private ItemFolderBinding(@NonNull ConstraintLayout rootView, @NonNull TextView count,
      @NonNull TextView name, @NonNull ImageView thumbnail,
      @NonNull MaterialCardView thumbnailCard) {
    this.rootView = rootView;
    this.count = count;
    this.name = name;
    this.thumbnail = thumbnail;
    this.thumbnailCard = thumbnailCard;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because with true the inflater returns parent rather than the new
    // root, and bind needs the new root; parent is still passed so the root gets layout params
    // from it.
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; a null parent here throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.thumbnail_card;
      MaterialCardView thumbnailCard = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailCard == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; another root type throws
      // ClassCastException, but only after all four children were found.
      return new ItemFolderBinding((ConstraintLayout) rootView, count, name, thumbnail,
          thumbnailCard);
    }
    // Reached only via break; getResourceName turns the int id into a readable name such as
    // io.prirolor.dynamic:id/count for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
