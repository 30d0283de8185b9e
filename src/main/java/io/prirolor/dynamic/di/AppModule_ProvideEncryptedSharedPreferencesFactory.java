/*
 * Supplies the SharedPreferences that AppModule.provideEncryptedSharedPreferences builds from a
 * Context, fetching that Context from its provider on each get. Nothing is cached here, so every
 * get runs the module method again and returns whatever it produces.
 */
package io.prirolor.dynamic.di;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideEncryptedSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideEncryptedSharedPreferencesFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {
    return provideEncryptedSharedPreferences(module, contextProvider.get());
  }

  public static AppModule_ProvideEncryptedSharedPreferencesFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideEncryptedSharedPreferencesFactory(module, contextProvider);
  }

  public static SharedPreferences provideEncryptedSharedPreferences(AppModule instance,
      Context context) {
    // Rejects a null module result with NullPointerException, so a missing preferences object
    // surfaces at provision time rather than at its first read.
    return Preconditions.checkNotNullFromProvides(instance.provideEncryptedSharedPreferences(context));
  }
}
