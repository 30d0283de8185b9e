/*
 * Builds preview thumbnails for each beautify and looks preset per image URI and publishes the set
 * for the selected URI through LiveData. create shrinks the bitmap to 256x256 and builds a native
 * profile from it. It then stores beautify items that share that thumbnail and renders each looks
 * preset into its own bitmap. Calls made while one is running are queued and handled in arrival
 * order. pixelsBuffer, pfcParam and the profile are reused by every render.
 */
package io.prirolor.dynamic.pfc

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.prirolor.dynamic.core.uiDispatcher
import io.prirolor.dynamic.ktx.BitmapKtx
import io.prirolor.dynamic.pfc.model.BeautifyItem
import io.prirolor.dynamic.pfc.model.LooksItem
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.ParamsRepository
import java.nio.ByteBuffer
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

@Singleton
class ThumbnailsManager @Inject constructor(
        private val nativeManager: NativeManager
) {

    companion object {
        private val THUMBNAIL_SIZE = Size(256, 256)
    }

    //native
    private val pixelsBuffer: ByteBuffer by lazy {
        nativeManager.createEmptyBuffer(THUMBNAIL_SIZE)
    }

    private var pfcProfileHolder: ByteBuffer? = null
    private val pfcProfile: ByteBuffer
        get() = pfcProfileHolder!!

    private val pfcParam: PFCParam = PFCParam()

    private val beautifyPresets: Array<BeautifyPreset> by lazy(ParamsRepository::beautifyPresets)
    private val looksPresets: Array<LooksPreset> by lazy(ParamsRepository::looksPresets)

    private val beautifyItems = HashMap<Uri, List<BeautifyItem>>()
    private val looksItems = HashMap<Uri, List<LooksItem>>()

    private val _beautify = MutableLiveData<List<BeautifyItem>>(emptyList())
    val beautify: LiveData<List<BeautifyItem>> = _beautify

    private val _looks = MutableLiveData<List<LooksItem>>(emptyList())
    val looks: LiveData<List<LooksItem>> = _looks

    private var selectedUri: Uri? = null

    private val createStack = LinkedList<Pair<Uri, Bitmap>>()
    private val isCreating = AtomicBoolean()

    suspend fun create(uri: Uri, bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        // A call arriving mid-run is queued. add appends and pop takes the head, so queued entries
        // run oldest first.
        if (isCreating.get()) {
            createStack.add(uri to bitmap)
            return
        }
        isCreating.set(true)
        val thumb = BitmapKtx.resize(bitmap, THUMBNAIL_SIZE)
        //create profile
        pfcProfileHolder = null
        // applyParams reads this profile through pfcProfile, so it must be set before createLooks
        // runs.
        pfcProfileHolder = nativeManager.createProfile(thumb, pixelsBuffer)
        //create beautify
        createBeautify(uri, thumb)
        //create looks
        createLooks(uri, thumb)
        //select item if not null
        selectedUri?.let(::selectItem)
        isCreating.set(false)
        // Each recursive call handles one queued entry and then pops the next, so the queue drains
        // one entry at a time.
        if (createStack.isNotEmpty()) {
            val (newUri, newBitmap) = createStack.pop()
            create(newUri, newBitmap)
        }
    }

    private fun createBeautify(uri: Uri, bitmap: Bitmap) {
        if (bitmap.isRecycled) return
        // Every beautify item holds the thumbnail itself rather than a rendered copy.
        val items = beautifyPresets.map { BeautifyItem(it, bitmap, false) }
        beautifyItems[uri] = items
    }

    private suspend fun createLooks(uri: Uri, bitmap: Bitmap) {
        val items = mutableListOf<LooksItem>()
        for ((i, preset) in looksPresets.withIndex()) {
            // A recycled thumbnail ends the loop early, and the looks rendered so far are still
            // stored after the loop.
            if (bitmap.isRecycled) break
            // The same PFCParam instance serves every preset, so it is reset before the LUT fields
            // are set.
            pfcParam.reset()
            pfcParam.v3_lutOutputGUID = preset.guid
            pfcParam.v3_lutOutputStrength = 100
            val result = applyParams(bitmap, pfcParam)
            items.add(LooksItem(preset, result, false))
            // publish the first batch early so the list shows up before all looks are done
            if (i == 8) {
                // At i == 8 the nine finished looks are published as a snapshot copy, so later
                // additions don't change it. With fewer than nine presets, only the final
                // assignment happens.
                looksItems[uri] = items.toList()
                selectedUri?.let(::selectItem)
            }
        }
        looksItems[uri] = items
    }


    private suspend fun applyParams(
            bitmap: Bitmap,
            param: PFCParam
    ): Bitmap {
        // clear rewinds the buffer so the copy starts at position zero. The buffer is sized for
        // THUMBNAIL_SIZE, which matches the resized input.
        pixelsBuffer.clear()
        bitmap.copyPixelsToBuffer(pixelsBuffer)
        // The output goes to a copy, leaving the shared thumbnail untouched for the other presets
        // and the beautify items.
        val copy = BitmapKtx.copy(bitmap)
        nativeManager.applyParams(pixelsBuffer, pfcProfile, param, copy)
        return copy
    }

    fun selectItem(uri: Uri) {
        // Storing the URI lets create republish once items for it exist. postValue allows calls
        // from any thread.
        selectedUri = uri
        _beautify.postValue(beautifyItems[uri] ?: emptyList())
        _looks.postValue(looksItems[selectedUri] ?: emptyList())
    }

    suspend fun release() {
        // Observers are cleared on the UI dispatcher before the previews are recycled.
        withContext(uiDispatcher) {
            _beautify.value = emptyList()
            _looks.value = emptyList()
        }
        beautifyItems.values.forEach { items -> items.forEach { it.preview?.recycle() } }
        looksItems.values.forEach { items -> items.forEach { it.preview?.recycle() } }
        createStack.clear()
        beautifyItems.clear()
        looksItems.clear()
    }

    /**
     * This sets value directly, so it needs the main thread, and unlike release it keeps the
     * cached items.
     */
    fun clear() {
        _beautify.value = emptyList()
        _looks.value = emptyList()
        Log.d("ThumbnailsManager", "clear: ")
    }

}
