/*
 * Declares the method through which a HomeFragment instance receives its injected dependencies.
 */
package io.prirolor.dynamic.ui.home;

public interface HomeFragment_GeneratedInjector {
  void injectHomeFragment(HomeFragment homeFragment);
}
