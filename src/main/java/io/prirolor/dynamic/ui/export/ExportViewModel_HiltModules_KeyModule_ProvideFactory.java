/*
 * Supplies the export KeyModule's flag to Dagger as a boxed Boolean. It delegates to
 * KeyModule.provide and hands out one shared factory instance.
 */
package io.prirolor.dynamic.ui.export;

import dagger.internal.Factory;

public final class ExportViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ExportViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ExportViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class creates the single instance only when create() first touches it. It relies on
   * the lazy, thread-safe initialization of Java classes.
   */
  private static final class InstanceHolder {
    private static final ExportViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ExportViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
