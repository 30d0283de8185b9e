/*
 * Declares the method through which a CropFragment instance receives its injected dependencies.
 */
package io.prirolor.dynamic.ui.crop;

public interface CropFragment_GeneratedInjector {
  void injectCropFragment(CropFragment cropFragment);
}
