/*
 * Builds HomeRepository instances for Dagger from a Context provider. get() resolves the Context
 * and hands it to the constructor through newInstance.
 */
package io.prirolor.dynamic.ui.home;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeRepository_Factory implements Factory<HomeRepository> {
  private final Provider<Context> contextProvider;

  public HomeRepository_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HomeRepository get() {
    // A new HomeRepository is created on every call. Whether it is shared depends on the scoping
    // of whoever holds this factory.
    return newInstance(contextProvider.get());
  }

  public static HomeRepository_Factory create(Provider<Context> contextProvider) {
    return new HomeRepository_Factory(contextProvider);
  }

  public static HomeRepository newInstance(Context context) {
    return new HomeRepository(context);
  }
}
