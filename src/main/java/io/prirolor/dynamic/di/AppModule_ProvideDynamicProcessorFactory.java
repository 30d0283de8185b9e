/*
 * Supplies a DynamicProcessor by handing the Context from its provider to
 * AppModule.provideDynamicProcessor. Each get asks the provider again and calls the module again,
 * so this class keeps no processor between calls.
 */
package io.prirolor.dynamic.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import photos.eyeq.dynamic.DynamicProcessor;

public final class AppModule_ProvideDynamicProcessorFactory implements Factory<DynamicProcessor> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideDynamicProcessorFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DynamicProcessor get() {
    return provideDynamicProcessor(module, contextProvider.get());
  }

  public static AppModule_ProvideDynamicProcessorFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideDynamicProcessorFactory(module, contextProvider);
  }

  public static DynamicProcessor provideDynamicProcessor(AppModule instance, Context context) {
    // A null return from the module fails here with NullPointerException instead of reaching
    // whoever requested the processor.
    return Preconditions.checkNotNullFromProvides(instance.provideDynamicProcessor(context));
  }
}
