/*
 * Binds the views of the camera fragment layout to typed, non-null fields, so callers reach the
 * camera, shutter, mode, switch, focus, settings and strength controls without repeated lookups. A
 * caller either calls inflate, which inflates R.layout.fragment_camera and hands the root to bind,
 * or calls bind on a root it already inflated. bind resolves all eleven child views before it
 * constructs anything, so an instance exists only when every view was found and the root is a
 * ConstraintLayout.
 */
package io.prirolor.dynamic.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.slider.Slider;

import de.hdodenhof.circleimageview.CircleImageView;

import io.prirolor.dynamic.R;

import photos.eyeq.dynamic.widget.CameraFocusView;
import photos.eyeq.dynamic.widget.CameraModeView;
import photos.eyeq.dynamic.widget.CameraSettingButton;
import photos.eyeq.dynamic.widget.CameraSettingsView;
import photos.eyeq.dynamic.widget.CameraShutterView;
import photos.eyeq.dynamic.widget.CameraSwitchView;
import photos.eyeq.dynamic.widget.DynamicCamera;

public final class FragmentCameraBinding implements ViewBinding {
  /**
   * The inflated layout root, exposed only through getRoot, which returns it typed as
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CameraSettingButton btnCameraSettings;

  @NonNull
  public final FrameLayout btnCameraSettingsFrame;

  @NonNull
  public final CameraFocusView cameraFocus;

  @NonNull
  public final CameraModeView cameraMode;

  @NonNull
  public final CameraSettingsView cameraSettings;

  @NonNull
  public final CameraShutterView cameraShutter;

  @NonNull
  public final CameraSwitchView cameraSwitch;

  @NonNull
  public final DynamicCamera dynamicCamera;

  @NonNull
  public final CircleImageView resultPreview;

  @NonNull
  public final FrameLayout strengthFrame;

  @NonNull
  public final Slider strengthSlider;

  /**
   * Private, so every instance comes from bind, which has already null-checked each argument; the
   * constructor only stores references.
   */
  private FragmentCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull CameraSettingButton btnCameraSettings, @NonNull FrameLayout btnCameraSettingsFrame,
      @NonNull CameraFocusView cameraFocus, @NonNull CameraModeView cameraMode,
      @NonNull CameraSettingsView cameraSettings, @NonNull CameraShutterView cameraShutter,
      @NonNull CameraSwitchView cameraSwitch, @NonNull DynamicCamera dynamicCamera,
      @NonNull CircleImageView resultPreview, @NonNull FrameLayout strengthFrame,
      @NonNull Slider strengthSlider) {
    this.rootView = rootView;
    this.btnCameraSettings = btnCameraSettings;
    this.btnCameraSettingsFrame = btnCameraSettingsFrame;
    this.cameraFocus = cameraFocus;
    this.cameraMode = cameraMode;
    this.cameraSettings = cameraSettings;
    this.cameraShutter = cameraShutter;
    this.cameraSwitch = cameraSwitch;
    this.dynamicCamera = dynamicCamera;
    this.resultPreview = resultPreview;
    this.strengthFrame = strengthFrame;
    this.strengthSlider = strengthSlider;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the inflater builds no layout params for the root; use the three-argument
    // form when a container is known.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself rather than the
    // parent; parent still lets the inflater build layout params for the root.
    View root = inflater.inflate(R.layout.fragment_camera, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a layout missing a required view throws after its root has
    // already been added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentCameraBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each found view falls through to the next lookup; the first null breaks out with id still
    // holding that view's id, so only the first missing view is reported. Example: if camera_focus
    // is absent, the two settings-button lookups succeed and the message names camera_focus.
    missingId: {
      id = R.id.btn_camera_settings;
      // findChildViewById searches the descendants of rootView, and the result is cast to the
      // declared type, so an id on a view of another class throws ClassCastException instead of
      // reaching the null check.
      CameraSettingButton btnCameraSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraSettings == null) {
        break missingId;
      }

      id = R.id.btn_camera_settings_frame;
      FrameLayout btnCameraSettingsFrame = ViewBindings.findChildViewById(rootView, id);
      if (btnCameraSettingsFrame == null) {
        break missingId;
      }

      id = R.id.camera_focus;
      CameraFocusView cameraFocus = ViewBindings.findChildViewById(rootView, id);
      if (cameraFocus == null) {
        break missingId;
      }

      id = R.id.camera_mode;
      CameraModeView cameraMode = ViewBindings.findChildViewById(rootView, id);
      if (cameraMode == null) {
        break missingId;
      }

      id = R.id.camera_settings;
      CameraSettingsView cameraSettings = ViewBindings.findChildViewById(rootView, id);
      if (cameraSettings == null) {
        break missingId;
      }

      id = R.id.camera_shutter;
      CameraShutterView cameraShutter = ViewBindings.findChildViewById(rootView, id);
      if (cameraShutter == null) {
        break missingId;
      }

      id = R.id.camera_switch;
      CameraSwitchView cameraSwitch = ViewBindings.findChildViewById(rootView, id);
      if (cameraSwitch == null) {
        break missingId;
      }

      id = R.id.dynamic_camera;
      DynamicCamera dynamicCamera = ViewBindings.findChildViewById(rootView, id);
      if (dynamicCamera == null) {
        break missingId;
      }

      id = R.id.result_preview;
      CircleImageView resultPreview = ViewBindings.findChildViewById(rootView, id);
      if (resultPreview == null) {
        break missingId;
      }

      id = R.id.strength_frame;
      FrameLayout strengthFrame = ViewBindings.findChildViewById(rootView, id);
      if (strengthFrame == null) {
        break missingId;
      }

      id = R.id.strength_slider;
      Slider strengthSlider = ViewBindings.findChildViewById(rootView, id);
      if (strengthSlider == null) {
        break missingId;
      }

      // Requires the layout root to be a ConstraintLayout; any other root type throws
      // ClassCastException here even after every child was found.
      return new FragmentCameraBinding((ConstraintLayout) rootView, btnCameraSettings,
          btnCameraSettingsFrame, cameraFocus, cameraMode, cameraSettings, cameraShutter,
          cameraSwitch, dynamicCamera, resultPreview, strengthFrame, strengthSlider);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means bind and inflate always give either a complete
    // binding or an exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
