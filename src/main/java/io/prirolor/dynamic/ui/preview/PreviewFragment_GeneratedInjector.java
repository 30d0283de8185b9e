/*
 * Declares the single method through which a PreviewFragment receives its injected fields.
 */
package io.prirolor.dynamic.ui.preview;

public interface PreviewFragment_GeneratedInjector {
  void injectPreviewFragment(PreviewFragment previewFragment);
}
