/*
 * Declares the single method through which a PlayerFragment receives its injected fields.
 */
package io.prirolor.dynamic.ui.player;

public interface PlayerFragment_GeneratedInjector {
  void injectPlayerFragment(PlayerFragment playerFragment);
}
