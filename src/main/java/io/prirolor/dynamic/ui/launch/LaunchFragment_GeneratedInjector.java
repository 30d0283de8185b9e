/*
 * Declares the method through which a LaunchFragment instance receives its injected dependencies.
 */
package io.prirolor.dynamic.ui.launch;

public interface LaunchFragment_GeneratedInjector {
  void injectLaunchFragment(LaunchFragment launchFragment);
}
