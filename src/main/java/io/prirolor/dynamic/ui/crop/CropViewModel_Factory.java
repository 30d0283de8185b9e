/*
 * Builds CropViewModel instances for Dagger. On each request it takes a PerfectlyClear and an
 * AppSettings from two providers and passes them to the view model's constructor. create wraps the
 * providers, and newInstance does the construction.
 */
package io.prirolor.dynamic.ui.crop;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;
import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

public final class CropViewModel_Factory implements Factory<CropViewModel> {
  private final Provider<PerfectlyClear> perfectlyClearProvider;

  private final Provider<AppSettings> settingsProvider;

  public CropViewModel_Factory(Provider<PerfectlyClear> perfectlyClearProvider,
      Provider<AppSettings> settingsProvider) {
    this.perfectlyClearProvider = perfectlyClearProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public CropViewModel get() {
    // Each call fetches both dependencies from their providers and returns a new CropViewModel.
    // Whether the dependencies are shared between view models depends on how the providers are
    // scoped.
    return newInstance(perfectlyClearProvider.get(), settingsProvider.get());
  }

  public static CropViewModel_Factory create(
      Provider<PerfectlyClear> perfectlyClearProvider, Provider<AppSettings> settingsProvider) {
    return new CropViewModel_Factory(perfectlyClearProvider, settingsProvider);
  }

  /**
   * Constructs the view model directly from ready values. get() uses it, and callers that already
   * hold the dependencies can call it without providers.
   */
  public static CropViewModel newInstance(PerfectlyClear perfectlyClear, AppSettings settings) {
    return new CropViewModel(perfectlyClear, settings);
  }
}
