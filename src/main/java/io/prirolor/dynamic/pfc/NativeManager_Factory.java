/*
 * Builds a NativeManager by calling its constructor with a Context and an AppSettings, each taken
 * from its own provider on every get. Unlike the module-backed factories, it does no null check,
 * because a constructor call cannot yield null.
 */
package io.prirolor.dynamic.pfc;

import android.content.Context;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class NativeManager_Factory implements Factory<NativeManager> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public NativeManager_Factory(Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  @Override
  public NativeManager get() {
    return newInstance(contextProvider.get(), appSettingsProvider.get());
  }

  public static NativeManager_Factory create(Provider<Context> contextProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new NativeManager_Factory(contextProvider, appSettingsProvider);
  }

  public static NativeManager newInstance(Context context, AppSettings appSettings) {
    // Called by get and usable on its own when both dependencies already exist; argument order
    // follows the NativeManager constructor.
    return new NativeManager(context, appSettings);
  }
}
