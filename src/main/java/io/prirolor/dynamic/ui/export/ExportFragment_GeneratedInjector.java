/*
 * Declares the method through which an ExportFragment instance receives its injected dependencies.
 */
package io.prirolor.dynamic.ui.export;

public interface ExportFragment_GeneratedInjector {
  void injectExportFragment(ExportFragment exportFragment);
}
