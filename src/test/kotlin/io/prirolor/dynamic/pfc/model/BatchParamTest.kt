/*
 * Checks how BatchParam maps slider values onto PFCParam fields and back. It also checks how one
 * batch entry takes values from another by copy or sync, and how applyAuto returns to the detected
 * state. Each case sets values through updateValue or setup and reads them back through getters or
 * PFCParam fields.
 */
package io.prirolor.dynamic.pfc.model

import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

class BatchParamTest {

    @Test
    fun slidersMapOntoPfcParamAndBack() {
        val param = BatchParam()
        param.updateValue(Param.Exposure, 40)
        param.updateValue(Param.Sharpening, 50)
        param.updateValue(Param.SkinDepthBias, 30)
        param.updateValue(Param.SkyEnhance, 20)
        param.updateValue(Param.ColorTemp, 75)
        param.updateValue(Param.WhitePoint, 10)
        val out = PFCParam()
        param.writeToPfcParam(out)

        // Stored fields are not the slider values: exposure 40 gives strength 60, sharpening 50 a
        // scale of 1.5, and skin depth bias 30 mode 5 with scale 0.3.
        assertEquals(60, out.core_iStrength)
        assertTrue(out.core_bSharpen)
        assertEquals(1.5f, out.core_fSharpenScale, 1e-4f)
        assertEquals(5, out.core_eBias)
        assertEquals(0.3f, out.core_fBiasScale, 1e-4f)
        // A non-zero sky slider selects a fixed default sky LUT.
        assertEquals("9b898c586addc5d7f27a03b2790523f4", out.v3_lutInputSkyGUID)
        // Colour temperature 75 is stored as 50, and whites become -10 once white point 10 is
        // folded in.
        assertEquals(50, out.v3_iFinishTemp)
        assertEquals(-10, out.v3_iFinishWhites)
        // None of the sliders set above turns local contrast on.
        assertFalse(out.core_bLocalContrast)

        val back = BatchParam()
        back.readFromPfcParam(out)
        // readFromPfcParam inverts each mapping, so the slider values set above come back
        // unchanged.
        assertEquals(40, back.getValue(Param.Exposure))
        assertEquals(50, back.getValue(Param.Sharpening))
        assertEquals(30, back.getValue(Param.SkinDepthBias))
        assertEquals(20, back.getValue(Param.SkyEnhance))
        assertEquals(75, back.getValue(Param.ColorTemp))
        // White point is folded into whites on write and not separated again on read.
        assertEquals(0, back.getValue(Param.WhitePoint))

        // A zero sky strength drops the default sky LUT again, and a zero bias clears its mode.
        param.updateValue(Param.SkyEnhance, 0)
        param.updateValue(Param.SkinDepthBias, 0)
        param.writeToPfcParam(out)
        assertEquals(PFCParam.NONE_GUID, out.v3_lutInputSkyGUID)
        assertEquals(0, out.core_eBias)
    }

    @Test
    fun syncTakesTheSceneWhileCopyKeepsItAndAutoRestoresTheDetectedPreset() {
        // The detected parameters carry contrast 25 and the ClassicBnW look at strength 60; setup
        // keeps them as the detected state.
        val detected = PFCParam(core_bContrast = true, core_iContrast = 25, v3_lutOutputGUID = LooksPreset.ClassicBnW.guid, v3_lutOutputStrength = 60)
        val source = BatchParam().apply { setup(AiScene.Landscape, detected) }
        assertEquals(LooksPreset.ClassicBnW, source.getLooksPreset())
        // The selected scene and exposure move away from the detected ones, giving applyAuto
        // something to undo.
        source.setScene(AiScene.Night)
        source.updateValue(Param.Exposure, 70)

        val copied = BatchParam().apply { setup(AiScene.Food, PFCParam()) }
        copied.copyFrom(source)
        assertEquals(70, copied.getValue(Param.Exposure))
        // copyFrom takes the values but keeps the target's own selected scene.
        assertEquals(AiScene.Food, copied.getSelectedScene())

        val synced = BatchParam().apply { setup(AiScene.Food, PFCParam()) }
        synced.sync(source)
        assertEquals(70, synced.getValue(Param.Exposure))
        assertEquals(AiScene.Night, synced.getSelectedScene())
        // sync takes the selected scene as well, yet the detected scene stays the target's own.
        assertEquals(AiScene.Food, synced.getDetectedScene())

        // applyAuto returns to the detected scene and parameters: exposure 0, depth from the
        // detected contrast 25, full uber strength and the detected look.
        source.applyAuto()
        assertEquals(AiScene.Landscape, source.getSelectedScene())
        assertEquals(0, source.getValue(Param.Exposure))
        assertEquals(25, source.getValue(Param.Depth))
        assertEquals(100, source.getUberStrength())
        assertEquals(LooksPreset.ClassicBnW, source.getLooksPreset())
    }
}
