/*
 * Binds the fragment_home layout to eighteen typed child views plus the root. The inflate
 * overloads build the tree and pass its root to bind. bind resolves every id in a fixed order and
 * builds the object through the private constructor only after all eighteen were found, so each
 * field of an instance is non-null. Any absent id aborts binding with a NullPointerException
 * naming that id, and getRoot gives the top of the tree as a ConstraintLayout.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import io.prirolor.dynamic.R;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Only bind sets this field, casting the view it received. If that view is not a
   * ConstraintLayout, binding fails with ClassCastException even though every child was found.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout batchContainer;

  @NonNull
  public final MaterialButton btnBatch;

  @NonNull
  public final MaterialButton btnCamera;

  @NonNull
  public final MaterialButton btnDeselectAll;

  @NonNull
  public final MaterialButton btnFiles;

  @NonNull
  public final MaterialButton btnFolder;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialButton btnSelectAll;

  /**
   * filterAll, filterImages and filterVideos are bound as separate buttons, and homeFilter is
   * bound as their toggle group. Each is found by its own id, so the group field gives no access
   * to the buttons by itself.
   */
  @NonNull
  public final MaterialButton filterAll;

  @NonNull
  public final MaterialButton filterImages;

  @NonNull
  public final MaterialButton filterVideos;

  @NonNull
  public final MaterialButtonToggleGroup homeFilter;

  @NonNull
  public final ConstraintLayout homeHeader;

  @NonNull
  public final TextView mediaItemsCount;

  @NonNull
  public final RecyclerView mediaRv;

  @NonNull
  public final ImageView proLabel;

  /**
   * Both anchors are typed as CoordinatorLayout, so callers can pass them where that type is
   * expected without a cast.
   */
  @NonNull
  public final CoordinatorLayout snackbarAnchor;

  @NonNull
  public final CoordinatorLayout snackbarErrorAnchor;

  /**
   * Private and called only from bind after every lookup succeeds. Many arguments share the
   * MaterialButton type, so swapping two of them would still compile but wire the wrong views. The
   * argument order must match the parameter list exactly.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout batchContainer, @NonNull MaterialButton btnBatch,
      @NonNull MaterialButton btnCamera, @NonNull MaterialButton btnDeselectAll,
      @NonNull MaterialButton btnFiles, @NonNull MaterialButton btnFolder,
      @NonNull MaterialButton btnNext, @NonNull MaterialButton btnSelectAll,
      @NonNull MaterialButton filterAll, @NonNull MaterialButton filterImages,
      @NonNull MaterialButton filterVideos, @NonNull MaterialButtonToggleGroup homeFilter,
      @NonNull ConstraintLayout homeHeader, @NonNull TextView mediaItemsCount,
      @NonNull RecyclerView mediaRv, @NonNull ImageView proLabel,
      @NonNull CoordinatorLayout snackbarAnchor, @NonNull CoordinatorLayout snackbarErrorAnchor) {
    this.rootView = rootView;
    this.batchContainer = batchContainer;
    this.btnBatch = btnBatch;
    this.btnCamera = btnCamera;
    this.btnDeselectAll = btnDeselectAll;
    this.btnFiles = btnFiles;
    this.btnFolder = btnFolder;
    this.btnNext = btnNext;
    this.btnSelectAll = btnSelectAll;
    this.filterAll = filterAll;
    this.filterImages = filterImages;
    this.filterVideos = filterVideos;
    this.homeFilter = homeFilter;
    this.homeHeader = homeHeader;
    this.mediaItemsCount = mediaItemsCount;
    this.mediaRv = mediaRv;
    this.proLabel = proLabel;
    this.snackbarAnchor = snackbarAnchor;
    this.snackbarErrorAnchor = snackbarErrorAnchor;
  }

  /**
   * Narrows the return type of the interface method to ConstraintLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent and without attaching. The caller must place the returned root in a
   * hierarchy.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the returned view is the layout's own root
    // rather than parent. The parent is still used to build the root's layout params.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // Requires a non-null parent when attachToParent is true, because parent.addView is called
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    int id;
    // If any lookup fails, the labeled block is left early with id holding the failed id. For
    // example, if btn_folder is absent, the five lookups before it succeed, the break leaves id
    // equal to R.id.btn_folder, and the twelve lookups after it never run.
    missingId: {
      id = R.id.batch_container;
      ConstraintLayout batchContainer = ViewBindings.findChildViewById(rootView, id);
      if (batchContainer == null) {
        break missingId;
      }

      id = R.id.btn_batch;
      MaterialButton btnBatch = ViewBindings.findChildViewById(rootView, id);
      if (btnBatch == null) {
        break missingId;
      }

      id = R.id.btn_camera;
      MaterialButton btnCamera = ViewBindings.findChildViewById(rootView, id);
      if (btnCamera == null) {
        break missingId;
      }

      id = R.id.btn_deselect_all;
      MaterialButton btnDeselectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnDeselectAll == null) {
        break missingId;
      }

      id = R.id.btn_files;
      MaterialButton btnFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnFiles == null) {
        break missingId;
      }

      id = R.id.btn_folder;
      MaterialButton btnFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnFolder == null) {
        break missingId;
      }

      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.filter_all;
      MaterialButton filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filter_images;
      MaterialButton filterImages = ViewBindings.findChildViewById(rootView, id);
      if (filterImages == null) {
        break missingId;
      }

      id = R.id.filter_videos;
      MaterialButton filterVideos = ViewBindings.findChildViewById(rootView, id);
      if (filterVideos == null) {
        break missingId;
      }

      id = R.id.home_filter;
      MaterialButtonToggleGroup homeFilter = ViewBindings.findChildViewById(rootView, id);
      if (homeFilter == null) {
        break missingId;
      }

      id = R.id.home_header;
      ConstraintLayout homeHeader = ViewBindings.findChildViewById(rootView, id);
      if (homeHeader == null) {
        break missingId;
      }

      id = R.id.media_items_count;
      TextView mediaItemsCount = ViewBindings.findChildViewById(rootView, id);
      if (mediaItemsCount == null) {
        break missingId;
      }

      id = R.id.media_rv;
      RecyclerView mediaRv = ViewBindings.findChildViewById(rootView, id);
      if (mediaRv == null) {
        break missingId;
      }

      id = R.id.pro_label;
      ImageView proLabel = ViewBindings.findChildViewById(rootView, id);
      if (proLabel == null) {
        break missingId;
      }

      id = R.id.snackbar_anchor;
      CoordinatorLayout snackbarAnchor = ViewBindings.findChildViewById(rootView, id);
      if (snackbarAnchor == null) {
        break missingId;
      }

      id = R.id.snackbar_error_anchor;
      CoordinatorLayout snackbarErrorAnchor = ViewBindings.findChildViewById(rootView, id);
      if (snackbarErrorAnchor == null) {
        break missingId;
      }

      // All eighteen locals are non-null at this point, so the object is built with the root cast
      // to ConstraintLayout.
      return new FragmentHomeBinding((ConstraintLayout) rootView, batchContainer, btnBatch,
          btnCamera, btnDeselectAll, btnFiles, btnFolder, btnNext, btnSelectAll, filterAll,
          filterImages, filterVideos, homeFilter, homeHeader, mediaItemsCount, mediaRv, proLabel,
          snackbarAnchor, snackbarErrorAnchor);
    }
    // Converts the failed id to its resource name, so the message names the view instead of
    // showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
