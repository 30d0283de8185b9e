/*
 * Exposes the scene_card, scene_detected, scene_icon and scene_name views of R.layout.item_scene,
 * whose root is a ConstraintLayout. Instances come from inflate, which creates the tree, or from
 * bind on an existing root. In both cases bind performs every lookup, in that order, before the
 * private constructor runs. A missing id stops the process with a NullPointerException, so a
 * returned binding has no null fields.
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

public final class ItemSceneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView sceneCard;

  @NonNull
  public final TextView sceneDetected;

  @NonNull
  public final ImageView sceneIcon;

  @NonNull
  public final TextView sceneName;

  /**
   * Assigns validated references only; it does no lookup of its own.
   */
  private ItemSceneBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView sceneCard, @NonNull TextView sceneDetected,
      @NonNull ImageView sceneIcon, @NonNull TextView sceneName) {
    this.rootView = rootView;
    this.sceneCard = sceneCard;
    this.sceneDetected = sceneDetected;
    this.sceneIcon = sceneIcon;
    this.sceneName = sceneName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the view is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSceneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the inflated root because attachToRoot is false; with true the inflater would return
    // parent instead.
    View root = inflater.inflate(R.layout.item_scene, parent, false);
    if (attachToParent) {
      // Attaching happens before bind, but bind searches only under the root, so it finds the same
      // children whether or not the root is attached.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSceneBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the error names the first missing one.
    int id;
    missingId: {
      id = R.id.scene_card;
      MaterialCardView sceneCard = ViewBindings.findChildViewById(rootView, id);
      if (sceneCard == null) {
        break missingId;
      }

      id = R.id.scene_detected;
      TextView sceneDetected = ViewBindings.findChildViewById(rootView, id);
      if (sceneDetected == null) {
        break missingId;
      }

      id = R.id.scene_icon;
      ImageView sceneIcon = ViewBindings.findChildViewById(rootView, id);
      if (sceneIcon == null) {
        break missingId;
      }

      id = R.id.scene_name;
      TextView sceneName = ViewBindings.findChildViewById(rootView, id);
      if (sceneName == null) {
        break missingId;
      }

      // Example: if scene_icon is absent, the block exits with id equal to R.id.scene_icon, and
      // this constructor is never reached.
      return new ItemSceneBinding((ConstraintLayout) rootView, sceneCard, sceneDetected, sceneIcon,
          sceneName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the resolved name, such as io.prirolor.dynamic:id/scene_icon.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
