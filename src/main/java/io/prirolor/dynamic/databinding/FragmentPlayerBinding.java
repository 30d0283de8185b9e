/*
 * Inflates the fragment_player layout and returns its root ConstraintLayout together with thirteen
 * of its descendant views as public final fields. Both inflate overloads end in bind, which is the
 * only code that builds an instance. bind looks up every id beneath the root in a fixed order and
 * passes the results to the private constructor, which only stores them. A caller therefore gets
 * either a binding whose fields are all non-null or an exception naming the first id that was not
 * found. Each call produces a new, independent binding.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;
import io.prirolor.dynamic.widget.PreviewTuneView;

import photos.eyeq.dynamic.widget.PlayerView;

public final class FragmentPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnExport;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final ConstraintLayout loadOverlay;

  @NonNull
  public final FrameLayout playerFrame;

  @NonNull
  public final PreviewTuneView playerNavigation;

  @NonNull
  public final MaterialButton playerScene;

  @NonNull
  public final MaterialToolbar playerToolbar;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ImageView saveDone;

  @NonNull
  public final TextView saveLabel;

  @NonNull
  public final TextView saveMsg;

  @NonNull
  public final CircularProgressIndicator saveProgress;

  @NonNull
  public final Slider strengthSlider;

  private FragmentPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnExport, @NonNull ImageView btnPlayPause,
      @NonNull ConstraintLayout loadOverlay, @NonNull FrameLayout playerFrame,
      @NonNull PreviewTuneView playerNavigation, @NonNull MaterialButton playerScene,
      @NonNull MaterialToolbar playerToolbar, @NonNull PlayerView playerView,
      @NonNull ImageView saveDone, @NonNull TextView saveLabel, @NonNull TextView saveMsg,
      @NonNull CircularProgressIndicator saveProgress, @NonNull Slider strengthSlider) {
    this.rootView = rootView;
    this.btnExport = btnExport;
    this.btnPlayPause = btnPlayPause;
    this.loadOverlay = loadOverlay;
    this.playerFrame = playerFrame;
    this.playerNavigation = playerNavigation;
    this.playerScene = playerScene;
    this.playerToolbar = playerToolbar;
    this.playerView = playerView;
    this.saveDone = saveDone;
    this.saveLabel = saveLabel;
    this.saveMsg = saveMsg;
    this.saveProgress = saveProgress;
    this.strengthSlider = strengthSlider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root with its concrete ConstraintLayout type instead of plain View, so callers
    // can use it without casting.
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has nothing to build layout params from, so layout_
    // attributes on the root are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with false and attaches by hand below, so the parent still shapes the root's
    // layout params even when the caller does not want the root attached.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out so the first missing id is reported.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it holds exactly the id that failed.
      // Views are checked in alphabetical field order: if both btn_export and save_msg are absent,
      // only btn_export is reported.
      id = R.id.btn_export;
      // The lookup is generic in its return type, so a view of another class under this id raises
      // ClassCastException at this assignment instead of yielding null.
      MaterialButton btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_play_pause;
      ImageView btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.load_overlay;
      ConstraintLayout loadOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadOverlay == null) {
        break missingId;
      }

      id = R.id.player_frame;
      FrameLayout playerFrame = ViewBindings.findChildViewById(rootView, id);
      if (playerFrame == null) {
        break missingId;
      }

      id = R.id.player_navigation;
      PreviewTuneView playerNavigation = ViewBindings.findChildViewById(rootView, id);
      if (playerNavigation == null) {
        break missingId;
      }

      id = R.id.player_scene;
      MaterialButton playerScene = ViewBindings.findChildViewById(rootView, id);
      if (playerScene == null) {
        break missingId;
      }

      id = R.id.player_toolbar;
      MaterialToolbar playerToolbar = ViewBindings.findChildViewById(rootView, id);
      if (playerToolbar == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.save_done;
      ImageView saveDone = ViewBindings.findChildViewById(rootView, id);
      if (saveDone == null) {
        break missingId;
      }

      id = R.id.save_label;
      TextView saveLabel = ViewBindings.findChildViewById(rootView, id);
      if (saveLabel == null) {
        break missingId;
      }

      id = R.id.save_msg;
      TextView saveMsg = ViewBindings.findChildViewById(rootView, id);
      if (saveMsg == null) {
        break missingId;
      }

      id = R.id.save_progress;
      CircularProgressIndicator saveProgress = ViewBindings.findChildViewById(rootView, id);
      if (saveProgress == null) {
        break missingId;
      }

      id = R.id.strength_slider;
      Slider strengthSlider = ViewBindings.findChildViewById(rootView, id);
      if (strengthSlider == null) {
        break missingId;
      }

      // rootView itself must be a ConstraintLayout; any other view passes all lookups and then
      // fails here with ClassCastException.
      return new FragmentPlayerBinding((ConstraintLayout) rootView, btnExport, btnPlayPause,
          loadOverlay, playerFrame, playerNavigation, playerScene, playerToolbar, playerView,
          saveDone, saveLabel, saveMsg, saveProgress, strengthSlider);
    }
    // Turns the numeric id into its full resource name, so a layout without save_msg produces a
    // message ending in io.prirolor.dynamic:id/save_msg.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
