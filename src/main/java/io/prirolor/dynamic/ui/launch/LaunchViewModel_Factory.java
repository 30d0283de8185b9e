/*
 * Builds LaunchViewModel instances for Dagger from a LaunchRepository and an AppSettings. The
 * repository provider can itself be backed by LaunchRepository_Factory, so resolving one view
 * model may build a new repository.
 */
package io.prirolor.dynamic.ui.launch;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class LaunchViewModel_Factory implements Factory<LaunchViewModel> {
  private final Provider<LaunchRepository> repositoryProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public LaunchViewModel_Factory(Provider<LaunchRepository> repositoryProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.repositoryProvider = repositoryProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public LaunchViewModel get() {
    // The repository is fetched before the settings, and both are resolved on every call. A new
    // view model is returned each time.
    return newInstance(repositoryProvider.get(), appSettingsProvider.get());
  }

  public static LaunchViewModel_Factory create(
      Provider<LaunchRepository> repositoryProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new LaunchViewModel_Factory(repositoryProvider, appSettingsProvider);
  }

  /**
   * Constructs the view model directly from ready values. get() uses it, and callers that already
   * hold the dependencies can call it without providers.
   */
  public static LaunchViewModel newInstance(LaunchRepository repository, AppSettings appSettings) {
    return new LaunchViewModel(repository, appSettings);
  }
}
