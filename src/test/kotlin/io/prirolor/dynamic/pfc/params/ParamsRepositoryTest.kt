/*
 * Pins ParamsRepository.getScene's mapping of detected scene ids to offered AiScene values.
 * Distinct ids such as 3 and 1102 share People, and 54 and 92 share Auto. Yet 1054 and -1 both
 * fall back to Original.
 */
package io.prirolor.dynamic.pfc.params

import org.junit.Assert.assertEquals
import org.junit.Test

class ParamsRepositoryTest {
    @Test
    fun detectedSceneIdsAreRemappedToTheScenesTheAppOffers() {
        assertEquals(AiScene.People, ParamsRepository.getScene(3))
        assertEquals(AiScene.People, ParamsRepository.getScene(1102))
        assertEquals(AiScene.Auto, ParamsRepository.getScene(54))
        assertEquals(AiScene.Auto, ParamsRepository.getScene(92))
        // Thousands fall away after the remap: 1053 is Night, 1054 (no entry) is the unknown 54.
        assertEquals(AiScene.Night, ParamsRepository.getScene(1053))
        assertEquals(AiScene.Original, ParamsRepository.getScene(1054))
        assertEquals(AiScene.BlackAndWhite, ParamsRepository.getScene(100))
        assertEquals(AiScene.Original, ParamsRepository.getScene(-1))
    }
}
