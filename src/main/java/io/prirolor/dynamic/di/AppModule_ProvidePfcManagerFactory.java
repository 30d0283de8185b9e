/*
 * Supplies the SdkManager returned by AppModule.providePfcManager, passing it the Context drawn
 * from the provider each time get runs. No instance is cached by this class.
 */
package io.prirolor.dynamic.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.prirolor.dynamic.pfc.manager.SdkManager;

import javax.inject.Provider;

public final class AppModule_ProvidePfcManagerFactory implements Factory<SdkManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvidePfcManagerFactory(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SdkManager get() {
    return providePfcManager(module, contextProvider.get());
  }

  public static AppModule_ProvidePfcManagerFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvidePfcManagerFactory(module, contextProvider);
  }

  public static SdkManager providePfcManager(AppModule instance, Context context) {
    // The module's result is null-checked, throwing NullPointerException rather than handing back
    // null.
    return Preconditions.checkNotNullFromProvides(instance.providePfcManager(context));
  }
}
