/*
 * Builds MainRepository instances for Dagger from one AppSettings provider. get() resolves the
 * settings and constructs the repository through newInstance.
 */
package io.prirolor.dynamic.ui.main;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class MainRepository_Factory implements Factory<MainRepository> {
  private final Provider<AppSettings> appSettingsProvider;

  public MainRepository_Factory(Provider<AppSettings> appSettingsProvider) {
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public MainRepository get() {
    // Each call resolves AppSettings again and returns a new MainRepository. Whether the settings
    // are shared depends on the provider's scoping.
    return newInstance(appSettingsProvider.get());
  }

  public static MainRepository_Factory create(Provider<AppSettings> appSettingsProvider) {
    return new MainRepository_Factory(appSettingsProvider);
  }

  public static MainRepository newInstance(AppSettings appSettings) {
    return new MainRepository(appSettings);
  }
}
