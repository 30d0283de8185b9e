/*
 * Builds ExportViewModel instances for Dagger. On each request it takes a PerfectlyClear and an
 * AppSettings from two providers and passes them to the view model's constructor. create wraps the
 * providers, and newInstance does the construction.
 */
package io.prirolor.dynamic.ui.export;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;
import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

public final class ExportViewModel_Factory implements Factory<ExportViewModel> {
  private final Provider<PerfectlyClear> perfectlyClearProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public ExportViewModel_Factory(Provider<PerfectlyClear> perfectlyClearProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.perfectlyClearProvider = perfectlyClearProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public ExportViewModel get() {
    // Both dependencies are resolved on every call, and a new ExportViewModel is returned each
    // time. Any sharing of PerfectlyClear or AppSettings comes from the providers' scoping.
    return newInstance(perfectlyClearProvider.get(), appSettingsProvider.get());
  }

  public static ExportViewModel_Factory create(
      Provider<PerfectlyClear> perfectlyClearProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new ExportViewModel_Factory(perfectlyClearProvider, appSettingsProvider);
  }

  /**
   * Constructs the view model directly from ready values. get() uses it, and callers that already
   * hold the dependencies can call it without providers.
   */
  public static ExportViewModel newInstance(PerfectlyClear perfectlyClear,
      AppSettings appSettings) {
    return new ExportViewModel(perfectlyClear, appSettings);
  }
}
