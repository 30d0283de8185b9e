/*
 * Fills the appSettings field of an existing IntroInfoFragment instead of constructing one.
 * injectMembers takes an AppSettings from the provider and hands it to the static field setter.
 */
package io.prirolor.dynamic.ui.intro;

import dagger.MembersInjector;

import io.prirolor.dynamic.model.AppSettings;

import javax.inject.Provider;

public final class IntroInfoFragment_MembersInjector implements MembersInjector<IntroInfoFragment> {
  private final Provider<AppSettings> appSettingsProvider;

  public IntroInfoFragment_MembersInjector(Provider<AppSettings> appSettingsProvider) {
    this.appSettingsProvider = appSettingsProvider;
  }

  public static MembersInjector<IntroInfoFragment> create(
      Provider<AppSettings> appSettingsProvider) {
    return new IntroInfoFragment_MembersInjector(appSettingsProvider);
  }

  @Override
  public void injectMembers(IntroInfoFragment instance) {
    injectAppSettings(instance, appSettingsProvider.get());
  }

  /**
   * Writes the fragment's field directly, so that field must be visible inside this package.
   * Calling it again replaces the earlier value.
   */
  public static void injectAppSettings(IntroInfoFragment instance, AppSettings appSettings) {
    instance.appSettings = appSettings;
  }
}
