/*
 * Declares the method through which an IntroInfoFragment instance receives its injected
 * dependencies.
 */
package io.prirolor.dynamic.ui.intro;

public interface IntroInfoFragment_GeneratedInjector {
  void injectIntroInfoFragment(IntroInfoFragment introInfoFragment);
}
