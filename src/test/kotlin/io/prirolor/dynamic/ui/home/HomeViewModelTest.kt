/*
 * Tests HomeViewModel's selection rules directly, without any screen, over a TestMedia store.
 * viewModel builds the model on a repository for the application, keeps its LiveData observed so
 * values are produced, reports the storage permission and waits for the first media list. The tap
 * helper selects an item and then waits until media holds a different list object, since a
 * selection publishes a new list. One test covers the free cap of five with its limited flags,
 * select-all and leaving batch mode; the other covers pro select-all, the MAX_SELECTION cap and
 * the maxSelection event.
 */
package io.prirolor.dynamic.ui.home

import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private fun viewModel(images: Int, videos: Int = 1): HomeViewModel {
        TestMedia.install()
        // Even indices go to bucket B and odd to A; dates count down from 10000 so i0 is the
        // newest image, and bytes = false skips writing a JPEG for each row.
        repeat(images) { TestMedia.add("i$it.jpg", if (it % 2 == 0) "B" else "A", 10_000L - it, bytes = false) }
        // Videos are dated from 20000, newer than every image, so they head the list.
        repeat(videos) { TestMedia.add("v$it.mp4", "A", 20_000L + it, video = true) }
        return HomeViewModel(HomeRepository(RuntimeEnvironment.getApplication())).apply {
            // Empty observers keep both LiveData active, so their value fields are filled and can
            // be read.
            media.observeForever { }
            selectionSize.observeForever { }
            // Loading starts only once the permission is reported; settle then waits for a
            // non-empty list.
            onStoragePermissionGranted()
            settle { media.value?.isNotEmpty() == true }
        }
    }

    private fun HomeViewModel.tap(item: ItemMedia) {
        val before = media.value
        selectMedia(item)
        // Identity, not equality: it waits for a freshly published list even when its contents
        // would compare equal.
        settle { media.value !== before }
    }

    /**
     * Re-reads the current list on every call, because each selection replaces it.
     */
    private fun HomeViewModel.images() = media.value!!.filter { it.type == MediaType.IMAGE }

    @Test
    fun freeSelectionStopsAtFiveAndMarksTheRestLimited() {
        val vm = viewModel(images = 7)
        // outside batch mode a tap selects nothing; a free user's videos are limited from the start
        vm.selectMedia(vm.images()[0])
        assertEquals(0, vm.getSelectedItems().size)
        assertTrue(vm.media.value!!.single { it.type == MediaType.VIDEO }.isLimited)

        vm.onToggleBatch()
        vm.images().take(5).forEach { vm.tap(it) }
        vm.selectMedia(vm.images()[5])              // refused silently
        assertEquals(5, vm.getSelectedItems().size)
        assertEquals(5, vm.selectionSize.value)
        // With five selected, only the two unselected images (positions 5 and 6) are flagged
        // limited.
        assertEquals(listOf(false, false, false, false, false, true, true), vm.images().map { it.isLimited })
        // sorted by folder: the A images first
        assertEquals(listOf("A", "A", "B", "B", "B"), vm.getSelectedItems().map { it.folder })

        vm.tap(vm.images()[0])                      // a second tap deselects and frees the slot
        assertEquals(4, vm.getSelectedItems().size)
        assertTrue(vm.images().none { it.isLimited })

        vm.onSelectAll()                            // stops at the free cap too
        settle { vm.selectionSize.value == 5 }
        assertEquals(5, vm.getSelectedItems().size)

        vm.onToggleBatch()                          // leaving batch mode drops the selection
        settle { vm.selectionSize.value == 0 }
        assertEquals(0, vm.getSelectedItems().size)
    }

    @Test
    fun proSelectAllTakesImagesOnlyUpToTheMaximumThenTheMaxEventFires() {
        // One image more than MAX_SELECTION, plus the single default video.
        val vm = viewModel(images = HomeViewModel.MAX_SELECTION + 1)
        vm.setIsPro(true)
        var maxEvents = 0
        // Counts each emission of maxSelection; the test expects exactly one.
        vm.maxSelection.observeForever { maxEvents++ }
        vm.onToggleBatch()
        // Recent shows at most 512 items: the video (newest) and 511 images
        assertEquals(HomeViewModel.FOLDER_RECENT_SIZE, vm.media.value!!.size)

        vm.onSelectAll()
        // Select-all in Recent takes every image shown there, which is the Recent size minus the
        // one video.
        settle { vm.selectionSize.value == HomeViewModel.FOLDER_RECENT_SIZE - 1 }
        assertTrue(vm.getSelectedItems().all { it.type == MediaType.IMAGE })
        assertTrue(vm.media.value!!.none { it.isLimited })

        // one more through the folder holding the rest, then the cap
        val folderB = io.prirolor.dynamic.model.ItemFolder("B", 0, null)
        vm.onSelectFolder(folderB)
        settle { vm.media.value!!.all { it.folder == "B" } }
        val unselected = vm.media.value!!.filter { !it.isSelected }
        // Selecting one more B image brings the count up to MAX_SELECTION.
        vm.tap(unselected[0])
        assertEquals(HomeViewModel.MAX_SELECTION, vm.getSelectedItems().size)
        // A copy with id -1 is an item not yet selected, so this attempt lies beyond the cap: the
        // count stays and the event has fired once in all.
        vm.selectMedia(unselected[0].copy(id = -1))
        assertEquals(HomeViewModel.MAX_SELECTION, vm.getSelectedItems().size)
        assertEquals(1, maxEvents)
    }
}
