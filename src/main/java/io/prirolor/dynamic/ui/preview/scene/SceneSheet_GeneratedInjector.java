/*
 * Declares the single method through which a SceneSheet receives its injected fields.
 */
package io.prirolor.dynamic.ui.preview.scene;

public interface SceneSheet_GeneratedInjector {
  void injectSceneSheet(SceneSheet sceneSheet);
}
