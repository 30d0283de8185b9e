/*
 * Builds a BatchViewModel from three providers: a PreviewRepository, a PerfectlyClear and
 * AppSettings. Each provider is resolved only when get() is called. The static create method wraps
 * providers in a factory, while newInstance builds the view model directly from ready values.
 */
package io.prirolor.dynamic.ui.preview;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;
import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

public final class BatchViewModel_Factory implements Factory<BatchViewModel> {
  private final Provider<PreviewRepository> repositoryProvider;

  private final Provider<PerfectlyClear> perfectlyClearProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public BatchViewModel_Factory(Provider<PreviewRepository> repositoryProvider,
      Provider<PerfectlyClear> perfectlyClearProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.perfectlyClearProvider = perfectlyClearProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public BatchViewModel get() {
    // Providers are resolved in constructor argument order on every call, and newInstance uses
    // new, so each get() yields a separate view model while the provider scopes decide whether its
    // dependencies are shared.
    return newInstance(repositoryProvider.get(), perfectlyClearProvider.get(), appSettingsProvider.get());
  }

  public static BatchViewModel_Factory create(Provider<PreviewRepository> repositoryProvider,
      Provider<PerfectlyClear> perfectlyClearProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new BatchViewModel_Factory(repositoryProvider, perfectlyClearProvider, appSettingsProvider);
  }

  public static BatchViewModel newInstance(PreviewRepository repository,
      PerfectlyClear perfectlyClear, AppSettings appSettings) {
    return new BatchViewModel(repository, perfectlyClear, appSettings);
  }
}
