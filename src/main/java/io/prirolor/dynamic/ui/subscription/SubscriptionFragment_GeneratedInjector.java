/*
 * Declares the single method through which a SubscriptionFragment receives its injected fields.
 */
package io.prirolor.dynamic.ui.subscription;

public interface SubscriptionFragment_GeneratedInjector {
  void injectSubscriptionFragment(SubscriptionFragment subscriptionFragment);
}
