/*
 * Declares one method for injecting the dependencies of a given CameraFragment.
 */
package io.prirolor.dynamic.ui.camera;

public interface CameraFragment_GeneratedInjector {
  void injectCameraFragment(CameraFragment cameraFragment);
}
