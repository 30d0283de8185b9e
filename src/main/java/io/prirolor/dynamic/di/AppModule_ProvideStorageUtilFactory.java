/*
 * Supplies the StorageUtil that AppModule.provideStorageUtil creates from a Context. The get
 * method resolves the Context from its provider on each call and delegates through the static
 * provideStorageUtil, which also works directly when a Context is already at hand.
 */
package io.prirolor.dynamic.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.prirolor.dynamic.utils.StorageUtil;

import javax.inject.Provider;

public final class AppModule_ProvideStorageUtilFactory implements Factory<StorageUtil> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideStorageUtilFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public StorageUtil get() {
    return provideStorageUtil(module, contextProvider.get());
  }

  public static AppModule_ProvideStorageUtilFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideStorageUtilFactory(module, contextProvider);
  }

  public static StorageUtil provideStorageUtil(AppModule instance, Context context) {
    // A null StorageUtil from the module throws NullPointerException here, so consumers such as
    // CameraFragment's storageUtil field never get null through this path.
    return Preconditions.checkNotNullFromProvides(instance.provideStorageUtil(context));
  }
}
