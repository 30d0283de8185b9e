/*
 * Builds LaunchRepository instances for Dagger from three providers: AppSettings, DynamicProcessor
 * and PerfectlyClear. get() resolves all three and passes them to the constructor through
 * newInstance. create only wraps the providers and resolves nothing, so no dependency is fetched
 * until get() runs.
 */
package io.prirolor.dynamic.ui.launch;

import dagger.internal.Factory;

import io.prirolor.dynamic.model.AppSettings;
import io.prirolor.dynamic.pfc.PerfectlyClear;

import javax.inject.Provider;

import photos.eyeq.dynamic.DynamicProcessor;

public final class LaunchRepository_Factory implements Factory<LaunchRepository> {
  private final Provider<AppSettings> appSettingsProvider;

  private final Provider<DynamicProcessor> dynamicProcessorProvider;

  /**
   * Holds the provider for the PerfectlyClear dependency, which the constructor receives as
   * perfectlyClearX.
   */
  private final Provider<PerfectlyClear> perfectlyClearXProvider;

  public LaunchRepository_Factory(Provider<AppSettings> appSettingsProvider,
      Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<PerfectlyClear> perfectlyClearXProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.dynamicProcessorProvider = dynamicProcessorProvider;
    this.perfectlyClearXProvider = perfectlyClearXProvider;
  }

  @Override
  public LaunchRepository get() {
    // The dependencies are fetched in the constructor's parameter order, and all three are
    // resolved again on every call. For example, two calls give two repositories, which share a
    // processor only if that provider returns the same instance.
    return newInstance(appSettingsProvider.get(), dynamicProcessorProvider.get(), perfectlyClearXProvider.get());
  }

  public static LaunchRepository_Factory create(Provider<AppSettings> appSettingsProvider,
      Provider<DynamicProcessor> dynamicProcessorProvider,
      Provider<PerfectlyClear> perfectlyClearXProvider) {
    return new LaunchRepository_Factory(appSettingsProvider, dynamicProcessorProvider, perfectlyClearXProvider);
  }

  /**
   * Constructs the repository directly from ready values. get() uses it, and callers that already
   * hold the dependencies can call it without providers.
   */
  public static LaunchRepository newInstance(AppSettings appSettings,
      DynamicProcessor dynamicProcessor, PerfectlyClear perfectlyClearX) {
    return new LaunchRepository(appSettings, dynamicProcessor, perfectlyClearX);
  }
}
