/*
 * Builds a PreviewViewModel around a PerfectlyClear taken from a provider, either on demand
 * through get() or directly through newInstance.
 */
package io.prirolor.dynamic.ui.preview;

import dagger.internal.Factory;

import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

public final class PreviewViewModel_Factory implements Factory<PreviewViewModel> {
  private final Provider<PerfectlyClear> perfectlyClearProvider;

  public PreviewViewModel_Factory(Provider<PerfectlyClear> perfectlyClearProvider) {
    this.perfectlyClearProvider = perfectlyClearProvider;
  }

  @Override
  public PreviewViewModel get() {
    // Each call resolves the provider and constructs a new view model; whether the PerfectlyClear
    // instance is shared depends on the provider.
    return newInstance(perfectlyClearProvider.get());
  }

  public static PreviewViewModel_Factory create(
      Provider<PerfectlyClear> perfectlyClearProvider) {
    return new PreviewViewModel_Factory(perfectlyClearProvider);
  }

  public static PreviewViewModel newInstance(PerfectlyClear perfectlyClear) {
    return new PreviewViewModel(perfectlyClear);
  }
}
