/*
 * Wraps a SceneViewModel as a one-argument Int function, so each call forwards the strength to
 * that view model's onAiStrengthChange.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.ui.preview.scene.SceneViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class AutoAiStrengthListener(sceneViewModel: SceneViewModel) : (Int) -> Any?,
    FunctionReferenceImpl(1, sceneViewModel, SceneViewModel::class.java, "onAiStrengthChange", "onAiStrengthChange(I)V", 0) {

    override fun invoke(strength: Int) {
        (receiver as SceneViewModel).onAiStrengthChange(strength)
    }
}
