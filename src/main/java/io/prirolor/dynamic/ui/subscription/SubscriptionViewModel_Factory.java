/*
 * Creates SubscriptionViewModel instances, which take no constructor arguments, through one shared
 * factory.
 */
package io.prirolor.dynamic.ui.subscription;

import dagger.internal.Factory;

public final class SubscriptionViewModel_Factory implements Factory<SubscriptionViewModel> {
  @Override
  public SubscriptionViewModel get() {
    // Each get() returns a new view model, even though the factory itself is a single lazily
    // created instance.
    return newInstance();
  }

  public static SubscriptionViewModel_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SubscriptionViewModel newInstance() {
    return new SubscriptionViewModel();
  }

  private static final class InstanceHolder {
    private static final SubscriptionViewModel_Factory INSTANCE = new SubscriptionViewModel_Factory();
  }
}
