/*
 * Binds the views of the crop fragment layout to non-null fields: a row of aspect-ratio chips,
 * orientation, crop, flip, reset and rotate buttons, a CropImageView, and a rotation slider with a
 * text view. inflate inflates R.layout.fragment_crop and passes the root to bind, and bind may
 * also be called on a root inflated elsewhere. bind checks all twenty-one views in a fixed order
 * and constructs the object only after the last one is found, so every public field is set for the
 * life of the instance.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.slider.Slider;

import io.prirolor.dynamic.R;

import photos.eyeq.xcrop.CropImageView;

public final class FragmentCropBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot typed as ConstraintLayout.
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

  @NonNull
  public final Chip aspectFree;

  @NonNull
  public final ChipGroup aspectGroup;

  @NonNull
  public final Chip aspectOriginal;

  @NonNull
  public final HorizontalScrollView aspectScroll;

  @NonNull
  public final Chip aspectSquare;

  /**
   * A constraint helper is still a view with its own id, so it is looked up and checked like the
   * other views.
   */
  @NonNull
  public final Barrier barrierButtons;

  @NonNull
  public final MaterialButton btnAspectHorizontal;

  @NonNull
  public final MaterialButton btnAspectVertical;

  @NonNull
  public final MaterialButton btnCrop;

  @NonNull
  public final MaterialButton btnFlip;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnRotate90;

  /**
   * Stored as the CropImageView from photos.eyeq.xcrop, a different class from the CropView that
   * FragmentCropXBinding binds.
   */
  @NonNull
  public final CropImageView cropX;

  @NonNull
  public final Slider rotation;

  @NonNull
  public final TextView rotationValue;

  /**
   * Private; argument order must match the order used in the return statement of bind, since many
   * parameters share a type and a swap would still compile.
   */
  private FragmentCropBinding(@NonNull ConstraintLayout rootView,
      @NonNull Chip aspect16x10, @NonNull Chip aspect16x9, @NonNull Chip aspect3x2,
      @NonNull Chip aspect4x3, @NonNull Chip aspect5x4, @NonNull Chip aspect7x5,
      @NonNull Chip aspectFree, @NonNull ChipGroup aspectGroup, @NonNull Chip aspectOriginal,
      @NonNull HorizontalScrollView aspectScroll, @NonNull Chip aspectSquare,
      @NonNull Barrier barrierButtons, @NonNull MaterialButton btnAspectHorizontal,
      @NonNull MaterialButton btnAspectVertical, @NonNull MaterialButton btnCrop,
      @NonNull MaterialButton btnFlip, @NonNull MaterialButton btnReset,
      @NonNull MaterialButton btnRotate90, @NonNull CropImageView cropX, @NonNull Slider rotation,
      @NonNull TextView rotationValue) {
    this.rootView = rootView;
    this.aspect16x10 = aspect16x10;
    this.aspect16x9 = aspect16x9;
    this.aspect3x2 = aspect3x2;
    this.aspect4x3 = aspect4x3;
    this.aspect5x4 = aspect5x4;
    this.aspect7x5 = aspect7x5;
    this.aspectFree = aspectFree;
    this.aspectGroup = aspectGroup;
    this.aspectOriginal = aspectOriginal;
    this.aspectScroll = aspectScroll;
    this.aspectSquare = aspectSquare;
    this.barrierButtons = barrierButtons;
    this.btnAspectHorizontal = btnAspectHorizontal;
    this.btnAspectVertical = btnAspectVertical;
    this.btnCrop = btnCrop;
    this.btnFlip = btnFlip;
    this.btnReset = btnReset;
    this.btnRotate90 = btnRotate90;
    this.cropX = cropX;
    this.rotation = rotation;
    this.rotationValue = rotationValue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCropBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent or attaching; the root then has no layout params from a container
    // until one is assigned.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false gives the root layout params from parent while still
    // returning the root rather than parent.
    View root = inflater.inflate(R.layout.fragment_crop, parent, false);
    // attachToParent true with a null parent throws NullPointerException here, before any view is
    // bound.
    if (attachToParent) {
      parent.addView(root);
    }
    // The lookups happen after addView, so a failed bind leaves the root attached to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCropBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block gives one exit for every failed lookup; falling off its end is impossible
    // because it ends in a return, so code after it runs only on a break.
    missingId: {
      id = R.id.aspect_16x10;
      // Each lookup searches below rootView only, so ids shared with other layouts, such as
      // aspect_16x10 here and in FragmentCropXBinding, resolve within this tree.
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

      id = R.id.aspect_free;
      Chip aspectFree = ViewBindings.findChildViewById(rootView, id);
      if (aspectFree == null) {
        break missingId;
      }

      id = R.id.aspect_group;
      // The result is cast to ChipGroup at assignment; if the id names a view of another class,
      // this throws ClassCastException rather than reaching the null check.
      ChipGroup aspectGroup = ViewBindings.findChildViewById(rootView, id);
      if (aspectGroup == null) {
        break missingId;
      }

      id = R.id.aspect_original;
      Chip aspectOriginal = ViewBindings.findChildViewById(rootView, id);
      if (aspectOriginal == null) {
        break missingId;
      }

      id = R.id.aspect_scroll;
      HorizontalScrollView aspectScroll = ViewBindings.findChildViewById(rootView, id);
      if (aspectScroll == null) {
        break missingId;
      }

      id = R.id.aspect_square;
      Chip aspectSquare = ViewBindings.findChildViewById(rootView, id);
      if (aspectSquare == null) {
        break missingId;
      }

      id = R.id.barrier_buttons;
      Barrier barrierButtons = ViewBindings.findChildViewById(rootView, id);
      if (barrierButtons == null) {
        break missingId;
      }

      id = R.id.btn_aspect_horizontal;
      MaterialButton btnAspectHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (btnAspectHorizontal == null) {
        break missingId;
      }

      id = R.id.btn_aspect_vertical;
      MaterialButton btnAspectVertical = ViewBindings.findChildViewById(rootView, id);
      if (btnAspectVertical == null) {
        break missingId;
      }

      id = R.id.btn_crop;
      MaterialButton btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btn_flip;
      MaterialButton btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_rotate_90;
      MaterialButton btnRotate90 = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate90 == null) {
        break missingId;
      }

      id = R.id.crop_x;
      CropImageView cropX = ViewBindings.findChildViewById(rootView, id);
      if (cropX == null) {
        break missingId;
      }

      id = R.id.rotation;
      Slider rotation = ViewBindings.findChildViewById(rootView, id);
      if (rotation == null) {
        break missingId;
      }

      id = R.id.rotation_value;
      TextView rotationValue = ViewBindings.findChildViewById(rootView, id);
      if (rotationValue == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout last, so a root of another type fails only after all
      // twenty-one children were found.
      return new FragmentCropBinding((ConstraintLayout) rootView, aspect16x10, aspect16x9, aspect3x2,
          aspect4x3, aspect5x4, aspect7x5, aspectFree, aspectGroup, aspectOriginal, aspectScroll,
          aspectSquare, barrierButtons, btnAspectHorizontal, btnAspectVertical, btnCrop, btnFlip,
          btnReset, btnRotate90, cropX, rotation, rotationValue);
    }
    // id still holds the first id whose lookup returned null; for example, if btn_flip is absent,
    // the message names btn_flip even when later views are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers get either a fully populated binding or this exception, never a partial one.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
