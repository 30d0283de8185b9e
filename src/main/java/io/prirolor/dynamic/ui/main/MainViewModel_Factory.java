/*
 * Builds MainViewModel instances for Dagger from a MainRepository and an AppSettings. The
 * repository provider can be backed by MainRepository_Factory, so one request may build both
 * objects.
 */
package io.prirolor.dynamic.ui.main;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<MainRepository> repositoryProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public MainViewModel_Factory(Provider<MainRepository> repositoryProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public MainViewModel get() {
    // Both dependencies are resolved on every call, the repository first, and a new view model is
    // returned each time.
    return newInstance(repositoryProvider.get(), appSettingsProvider.get());
  }

  public static MainViewModel_Factory create(Provider<MainRepository> repositoryProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new MainViewModel_Factory(repositoryProvider, appSettingsProvider);
  }

  public static MainViewModel newInstance(MainRepository repository, AppSettings appSettings) {
    return new MainViewModel(repository, appSettings);
  }
}
