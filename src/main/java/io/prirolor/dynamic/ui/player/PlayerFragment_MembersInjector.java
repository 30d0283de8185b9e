/*
 * Fills a PlayerFragment's dynamicProcessor and appSettings fields from two providers, taking a
 * value from each provider on every injectMembers call.
 */
package io.prirolor.dynamic.ui.player;

import dagger.MembersInjector;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

import photos.eyeq.dynamic.DynamicProcessor;

public final class PlayerFragment_MembersInjector implements MembersInjector<PlayerFragment> {
  private final Provider<DynamicProcessor> dynamicProcessorProvider;

  private final Provider<AppSettings> appSettingsProvider;

  public PlayerFragment_MembersInjector(Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<AppSettings> appSettingsProvider) {
    this.dynamicProcessorProvider = dynamicProcessorProvider;
    this.appSettingsProvider = appSettingsProvider;
  }

  public static MembersInjector<PlayerFragment> create(
      Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<AppSettings> appSettingsProvider) {
    return new PlayerFragment_MembersInjector(dynamicProcessorProvider, appSettingsProvider);
  }

  @Override
  public void injectMembers(PlayerFragment instance) {
    // The processor is assigned before the settings, and each get() runs at injection time, so the
    // providers decide whether the instances are shared or new.
    injectDynamicProcessor(instance, dynamicProcessorProvider.get());
    injectAppSettings(instance, appSettingsProvider.get());
  }

  /**
   * Static so a field can be set without an injector instance; it writes straight to the
   * fragment's field, which must therefore be visible from this package.
   */
  public static void injectDynamicProcessor(PlayerFragment instance,
      DynamicProcessor dynamicProcessor) {
    instance.dynamicProcessor = dynamicProcessor;
  }

  public static void injectAppSettings(PlayerFragment instance, AppSettings appSettings) {
    instance.appSettings = appSettings;
  }
}
