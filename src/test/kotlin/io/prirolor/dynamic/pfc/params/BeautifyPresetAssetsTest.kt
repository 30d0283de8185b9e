/*
 * Checks that every beautify preset with a non-blank path parses into beautify sliders. Each
 * asset's text goes through V10.readPresetsFromStream into a PFCParam, which must return 0, and
 * then BatchParam.readBeautifyParam copies it. Every slider in ParamsRepository's beautify groups
 * is then read back with getValue. None must leave all of them at 0, and every other preset must
 * raise at least one of them.
 */
package io.prirolor.dynamic.pfc.params

import io.prirolor.dynamic.pfc.model.BatchParam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam
import photos.eyeq.pfcsdk.perfectlyclear.V10

@RunWith(RobolectricTestRunner::class)
class BeautifyPresetAssetsTest {
    /** Each preset asset, read as NativeManager reads it once licensed, gives BatchParam its beautify sliders. */
    @Test
    fun everyPresetAssetParsesIntoBeautifySliders() {
        val assets = RuntimeEnvironment.getApplication().assets
        // Presets with a blank path have no asset, so they are skipped rather than failing in
        // assets.open.
        for (preset in BeautifyPreset.values().filter { it.path.isNotBlank() }) {
            val text = assets.open(preset.path).bufferedReader().readText()
            val pfcParam = PFCParam()
            assertEquals(preset.name, 0, V10().readPresetsFromStream(pfcParam, text))
            val param = BatchParam().apply { readBeautifyParam(pfcParam) }
            val sliders = ParamsRepository.params.filter { it.group in ParamsRepository.beautifyGroup }.map(param::getValue)
            if (preset == BeautifyPreset.None) assertTrue(sliders.all { it == 0 })
            else assertTrue(preset.name, sliders.any { it > 0 })
        }
        // ClearSkin is parsed again outside the loop to pin one exact value; its return code was
        // already checked above.
        val clear = PFCParam().also { V10().readPresetsFromStream(it, assets.open(BeautifyPreset.ClearSkin.path).bufferedReader().readText()) }
        assertEquals(80, BatchParam().apply { readBeautifyParam(clear) }.getValue(Param.BlemishRemoval))
    }
}
