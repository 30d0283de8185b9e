/*
 * Declares the method through which a MainActivity instance receives its injected dependencies.
 */
package io.prirolor.dynamic.ui.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
