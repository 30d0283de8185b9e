/*
 * Binds the views of the alternate crop layout, R.layout.fragment_crop_x, to non-null fields:
 * aspect-ratio chips in a group and scroll view, a crop button, a CropView, a result ImageView and
 * a rotation slider. Both inflate overloads route to bind, which looks up all fifteen views in
 * order and builds the instance only when each was found. The first missing view ends the lookups
 * and is reported by resource name in a NullPointerException, and the root must be a
 * ConstraintLayout.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;

import photos.eyeq.crop.CropView;

public final class FragmentCropXBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Chip aspect16x10;

  @NonNull
  public final Chip aspect16x9;

  @NonNull
  public final Chip aspect3x2;

  @NonNull
  public final Chip aspect4x3;

  @NonNull
  public final Chip aspect5x4;

  @NonNull
  public final Chip aspect7x5;

  /**
   * Bound from aspect_control, whereas FragmentCropBinding binds its scroll view from
   * aspect_scroll, so the two layouts cannot share a layout file without changing one of these
   * lookups.
   */
  @NonNull
  public final HorizontalScrollView aspectControl;

  @NonNull
  public final Chip aspectFree;

  @NonNull
  public final ChipGroup aspectGroup;

  @NonNull
  public final Chip aspectOriginal;

  @NonNull
  public final Chip aspectSquare;

  @NonNull
  public final MaterialButton btnCrop;

  /**
   * Stored as the CropView from photos.eyeq.crop, not the CropImageView that FragmentCropBinding
   * binds.
   */
  @NonNull
  public final CropView cropView;

  @NonNull
  public final ImageView resultView;

  @NonNull
  public final Slider rotateSlider;

  /**
   * Private; callers obtain instances through bind, which guarantees that every argument is
   * non-null.
   */
  private FragmentCropXBinding(@NonNull ConstraintLayout rootView,
      @NonNull Chip aspect16x10, @NonNull Chip aspect16x9, @NonNull Chip aspect3x2,
      @NonNull Chip aspect4x3, @NonNull Chip aspect5x4, @NonNull Chip aspect7x5,
      @NonNull HorizontalScrollView aspectControl, @NonNull Chip aspectFree,
      @NonNull ChipGroup aspectGroup, @NonNull Chip aspectOriginal, @NonNull Chip aspectSquare,
      @NonNull MaterialButton btnCrop, @NonNull CropView cropView, @NonNull ImageView resultView,
      @NonNull Slider rotateSlider) {
    this.rootView = rootView;
    this.aspect16x10 = aspect16x10;
    this.aspect16x9 = aspect16x9;
    this.aspect3x2 = aspect3x2;
    this.aspect4x3 = aspect4x3;
    this.aspect5x4 = aspect5x4;
    this.aspect7x5 = aspect7x5;
    this.aspectControl = aspectControl;
    this.aspectFree = aspectFree;
    this.aspectGroup = aspectGroup;
    this.aspectOriginal = aspectOriginal;
    this.aspectSquare = aspectSquare;
    this.btnCrop = btnCrop;
    this.cropView = cropView;
    this.resultView = resultView;
    this.rotateSlider = rotateSlider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCropXBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attaching; call the three-argument form to give the root layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCropXBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the root itself; attaching, if asked for,
    // is done by the addView below.
    View root = inflater.inflate(R.layout.fragment_crop_x, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding follows attaching, so a missing view throws while the root is already a child of
    // parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCropXBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A null result at any step breaks here with id left at that view's id; the return inside the
    // block is reached only when all fifteen lookups succeed.
    missingId: {
      id = R.id.aspect_16x10;
      Chip aspect16x10 = ViewBindings.findChildViewById(rootView, id);
      if (aspect16x10 == null) {
        break missingId;
      }

      id = R.id.aspect_16x9;
      Chip aspect16x9 = ViewBindings.findChildViewById(rootView, id);
      if (aspect16x9 == null) {
        break missingId;
      }

      id = R.id.aspect_3x2;
      Chip aspect3x2 = ViewBindings.findChildViewById(rootView, id);
      if (aspect3x2 == null) {
        break missingId;
      }

      id = R.id.aspect_4x3;
      Chip aspect4x3 = ViewBindings.findChildViewById(rootView, id);
      if (aspect4x3 == null) {
        break missingId;
      }

      id = R.id.aspect_5x4;
      Chip aspect5x4 = ViewBindings.findChildViewById(rootView, id);
      if (aspect5x4 == null) {
        break missingId;
      }

      id = R.id.aspect_7x5;
      Chip aspect7x5 = ViewBindings.findChildViewById(rootView, id);
      if (aspect7x5 == null) {
        break missingId;
      }

      id = R.id.aspect_control;
      // findChildViewById searches the descendants of rootView, and the cast to
      // HorizontalScrollView happens at assignment, so a view of another class with this id throws
      // ClassCastException.
      HorizontalScrollView aspectControl = ViewBindings.findChildViewById(rootView, id);
      if (aspectControl == null) {
        break missingId;
      }

      id = R.id.aspect_free;
      Chip aspectFree = ViewBindings.findChildViewById(rootView, id);
      if (aspectFree == null) {
        break missingId;
      }

      id = R.id.aspect_group;
      ChipGroup aspectGroup = ViewBindings.findChildViewById(rootView, id);
      if (aspectGroup == null) {
        break missingId;
      }

      id = R.id.aspect_original;
      Chip aspectOriginal = ViewBindings.findChildViewById(rootView, id);
      if (aspectOriginal == null) {
        break missingId;
      }

      id = R.id.aspect_square;
      Chip aspectSquare = ViewBindings.findChildViewById(rootView, id);
      if (aspectSquare == null) {
        break missingId;
      }

      id = R.id.btn_crop;
      MaterialButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.crop_view;
      CropView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      id = R.id.result_view;
      ImageView resultView = ViewBindings.findChildViewById(rootView, id);
      if (resultView == null) {
        break missingId;
      }

      id = R.id.rotate_slider;
      Slider rotateSlider = ViewBindings.findChildViewById(rootView, id);
      if (rotateSlider == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout, even though every
      // child was found.
      return new FragmentCropXBinding((ConstraintLayout) rootView, aspect16x10, aspect16x9, aspect3x2,
          aspect4x3, aspect5x4, aspect7x5, aspectControl, aspectFree, aspectGroup, aspectOriginal,
          aspectSquare, btnCrop, cropView, resultView, rotateSlider);
    }
    // Example: if result_view is absent, the crop view lookup has succeeded and id is
    // R.id.result_view, so the message names result_view.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is thrown rather than returning null, so a returned binding always has
    // every field set.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
