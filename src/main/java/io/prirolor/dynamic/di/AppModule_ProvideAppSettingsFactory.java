/*
 * Supplies an AppSettings by passing SharedPreferences, fetched from its provider on each get, to
 * AppModule.provideAppSettings. The static methods let callers build the factory or run the
 * provision without holding an instance.
 */
package io.prirolor.dynamic.di;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class AppModule_ProvideAppSettingsFactory implements Factory<AppSettings> {
  private final AppModule module;

  private final Provider<SharedPreferences> sharedPreferProvider;

  public AppModule_ProvideAppSettingsFactory(AppModule module,
      Provider<SharedPreferences> sharedPreferProvider) {
    this.module = module;
    this.sharedPreferProvider = sharedPreferProvider;
  }

  @Override
  public AppSettings get() {
    return provideAppSettings(module, sharedPreferProvider.get());
  }

  public static AppModule_ProvideAppSettingsFactory create(AppModule module,
      Provider<SharedPreferences> sharedPreferProvider) {
    return new AppModule_ProvideAppSettingsFactory(module, sharedPreferProvider);
  }

  public static AppSettings provideAppSettings(AppModule instance,
      SharedPreferences sharedPreferences) {
    // checkNotNullFromProvides throws NullPointerException when the module returns null, so
    // consumers never receive a null AppSettings through this factory.
    return Preconditions.checkNotNullFromProvides(instance.provideAppSettings(sharedPreferences));
  }
}
