/*
 * Builds a SceneViewModel around a PerfectlyClear taken from a provider, either on demand through
 * get() or directly through newInstance.
 */
package io.prirolor.dynamic.ui.preview.scene;

import dagger.internal.Factory;

import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

public final class SceneViewModel_Factory implements Factory<SceneViewModel> {
  private final Provider<PerfectlyClear> perfectlyClearProvider;

  public SceneViewModel_Factory(Provider<PerfectlyClear> perfectlyClearProvider) {
    this.perfectlyClearProvider = perfectlyClearProvider;
  }

  @Override
  public SceneViewModel get() {
    // Each call resolves the provider and constructs a new view model; whether the PerfectlyClear
    // instance is shared depends on the provider.
    return newInstance(perfectlyClearProvider.get());
  }

  public static SceneViewModel_Factory create(
      Provider<PerfectlyClear> perfectlyClearProvider) {
    return new SceneViewModel_Factory(perfectlyClearProvider);
  }

  public static SceneViewModel newInstance(PerfectlyClear perfectlyClear) {
    return new SceneViewModel(perfectlyClear);
  }
}
