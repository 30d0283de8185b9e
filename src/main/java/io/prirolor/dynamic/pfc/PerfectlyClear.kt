/*
 * Runs a batch of images through on-device enhancement and publishes list, selection and progress
 * changes through LiveData. Each image is loaded, reduced to a preview, scene-detected and
 * enhanced through NativeManager, and the result is kept in `properties` by URI. `create` must run
 * first, because it stores the scope and preview size that every other public entry point launches
 * on; before that they do nothing. Edits follow one path: `startEditImage`, then a change to the
 * image's BatchParam, then `onApplyParams`, then `updateItem`. Export re-processes a larger bitmap
 * with the stored params and re-checks `_isExporting` between stages, so cancelling stops it
 * part-way.
 */
package io.prirolor.dynamic.pfc

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.util.Size
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import dagger.hilt.android.qualifiers.ApplicationContext
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.core.uiDispatcher
import io.prirolor.dynamic.ktx.BitmapKtx
import io.prirolor.dynamic.ktx.loadBitmap
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.TuneType
import io.prirolor.dynamic.pfc.model.BatchParam
import io.prirolor.dynamic.pfc.model.ImageItem
import io.prirolor.dynamic.pfc.model.ImageProperties
import io.prirolor.dynamic.pfc.model.ImageStatus
import io.prirolor.dynamic.pfc.params.AiScene
import io.prirolor.dynamic.pfc.params.BeautifyPreset
import io.prirolor.dynamic.pfc.params.LooksPreset
import io.prirolor.dynamic.pfc.params.Param
import io.prirolor.dynamic.pfc.params.ParamGroup
import io.prirolor.dynamic.pfc.params.ParamsRepository
import io.prirolor.dynamic.ui.export.model.ExportDst
import io.prirolor.dynamic.utils.SingleLiveEvent
import io.prirolor.dynamic.utils.StorageUtil
import io.prirolor.shared.models.AppResult
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import photos.eyeq.pfcsdk.perfectlyclear.PFCParam

private const val TAG = "PerfectlyClear"

@Singleton
class PerfectlyClear @Inject constructor(
    @ApplicationContext private val context: Context,
    private val nativeManager: NativeManager,
    private val thumbnailsManager: ThumbnailsManager,
    private val storageUtil: StorageUtil
) {
    /**
     * Set to twice the size passed to `create`, and null until then; `createItem` and
     * `updateImage` return early while it is null.
     */
    private var previewSize: Size? = null
    /**
     * Scope given to `create`; every public launcher uses `?.launch`, so before `create` those
     * calls return null and do nothing.
     */
    private var previewScope: CoroutineScope? = null
    /**
     * Kept only so `cancelExport` can cancel the running batch export.
     */
    private var exportJob: Job? = null

    /**
     * Order matches the UI list; every index published through `_notifyIndex` and `_removeIndex`
     * is a position in this list.
     */
    internal val images = mutableListOf<ImageItem>()
    /**
     * Filled by `processItem` for each processed URI; an image without an entry cannot be edited
     * or exported, since `startEditImage` and `export` return null for it.
     */
    private val properties = mutableMapOf<Uri, ImageProperties>()

    internal val _result = MutableLiveData<List<ImageItem>>()
    val result: LiveData<List<ImageItem>> = _result

    /**
     * Index of the changed item, or -1 when the whole list changed or the URI was not found.
     */
    internal val _notifyIndex = MutableLiveData<Int>()
    val notifyIndex: LiveData<Int> = _notifyIndex

    internal val _removeIndex = SingleLiveEvent<Int>()
    val removeIndex: LiveData<Int> = _removeIndex

    private val _selectedParam = MutableLiveData<BatchParam?>()
    val selectedParam: LiveData<BatchParam?> = _selectedParam

    internal val _selectedImage = MutableLiveData<ImageItem?>()
    val selectedImage: LiveData<ImageItem?> = _selectedImage

    private val _activeTunes = MutableLiveData<List<TuneType>>()
    val activeTunes: LiveData<List<TuneType>> = _activeTunes

    private val _activeGroups = MutableLiveData<List<ParamGroup>>()
    val activeGroups: LiveData<List<ParamGroup>> = _activeGroups

    /**
     * Set by the export entry points and cleared when the export finishes or is cancelled; while
     * it is set `executeLoop` takes no new images.
     */
    private val _isExporting = AtomicBoolean()
    val isExporting: Boolean get() = _isExporting.get()

    private val _exportUriList = mutableListOf<Uri>()
    val exportUriList: List<Uri> get() = _exportUriList

    /**
     * One shared instance reused by every processing and edit path; each user resets it before
     * filling it.
     */
    private val pfcParams = PFCParam()

    /**
     * URI the user picked; `executeLoop` reads it on every pass so that image is processed ahead
     * of stack order.
     */
    private val nextImage = AtomicReference<Uri?>()
    private val processStack = Stack<Uri>()
    /**
     * Holds URIs already processed or deleted; synchronized because `deleteImage` adds to it from
     * a separate coroutine while the loop reads it.
     */
    private val executedSet: MutableSet<Uri> = Collections.synchronizedSet(mutableSetOf<Uri>())

    /**
     * Scratch buffer created and grown by `initPixelsBuffer`; the getter below expects that to
     * have run first.
     */
    private var _pixelsBuffer:ByteBuffer? = null
    private val pixelsBuffer get() = _pixelsBuffer!!

    /**
     * Scratch buffer that `onApplyParams` hands to the native apply call.
     */
    private var _previewBuffer:ByteBuffer? = null
    private val previewBuffer get() = _previewBuffer!!

    suspend fun init(apiKey: String, cert: String): AppResult<Unit> {
        return nativeManager.init(apiKey, cert)
    }

    /**
     * Release runs inside the launched coroutine before the new items are added, so old bitmaps
     * are recycled and the list emptied first. Example: a size of 540x960 gives a previewSize of
     * 1080x1920.
     */
    fun create(mediaItems: List<ItemMedia>, size: Size, scope: CoroutineScope) {
        previewScope = scope
        previewSize = Size(size.width * 2, size.height * 2)
        scope.launch(ioDispatcher) {
            release()
            images.addAll(mediaItems.map { ImageItem(it) })
            // `postValue` is used because this runs on the IO dispatcher; it posts the same
            // mutable list instance that is edited later.
            _result.postValue(images)
            executeLoop(mediaItems)
        }
    }

    /**
     * Replaces the selected image with a new bitmap. That bitmap is stored as `cropped`, so a
     * later export uses it instead of reloading the URI. The preview is then reprocessed and the
     * image reselected.
     */
    fun updateImage(bitmap: Bitmap, uri: Uri) = previewScope?.launch(ioDispatcher) {
        startEditImage()
        val previewSize = previewSize ?: return@launch
        // Grows the scratch buffers if needed before `processItem` passes `pixelsBuffer` to the
        // native apply call.
        initPixelsBuffer(bitmap)
        val resized = BitmapKtx.resize(bitmap, previewSize)

        updateItem(
            uri = uri,
            status = ImageStatus.LOADING,
            preview = resized,
            cropped = bitmap,
        )

        processItem(preview = resized, uri = uri)
        updateItem(uri = uri, status = ImageStatus.SUCCEED, preview = resized)
        selectItem(uri)
    }

    /**
     * Launches on the scope's own dispatcher; setting `nextImage` makes the loop process this URI
     * next if it is still pending.
     */
    fun selectImage(uri: Uri) = previewScope?.launch {
        nextImage.set(uri)
        selectItem(uri)
    }

    /**
     * Adding the URI to `executedSet` makes the loop skip it if it is still on the stack. The list
     * removal runs on the UI dispatcher so the published index matches the list. Its `properties`
     * entry is left in place.
     */
    fun deleteImage(uri: Uri) = previewScope?.launch(ioDispatcher) {
        val index = images.indexOfFirst { it.media.uri == uri }
        if (index == -1) return@launch
        if (nextImage.get() == uri) nextImage.set(null)
        if (processStack.contains(uri)) processStack.remove(uri)
        if (!executedSet.contains(uri)) executedSet.add(uri)
        withContext(uiDispatcher) {
            images.removeAt(index)
            _removeIndex.value = index
        }
    }

    /**
     * Items are pushed in reverse, so for A, B, C the stack pops A first. If the user selects C
     * while A is running, C is taken next. `nextImage` is not cleared, so later passes read C
     * again, find it executed and pop the stack until an unprocessed URI turns up.
     */
    private suspend fun executeLoop(items: List<ItemMedia>) {
        processStack.clear()
        executedSet.clear()

        for (i in items.indices.reversed()) {
            processStack.push(items[i].uri)
        }

        // The loop ends when the stack empties or an export starts; images still on the stack at
        // that point stay unprocessed.
        while (processStack.isNotEmpty() && !_isExporting.get()) {
            var uri = nextImage.get() ?: processStack.pop()
            while(uri in executedSet && processStack.isNotEmpty()) {
                uri = processStack.pop()
            }
            // Reached when the stack ran out and every candidate was already done; the loop
            // condition is checked again and ends the loop.
            if (uri in executedSet) continue

            executedSet.add(uri)
            createItem(uri)

            // Reselects the current image so observers receive the params that now exist for it.
            if (selectedImage.value?.media?.uri == uri) {
                selectImage(uri)
            }
        }
    }

    /**
     * The full bitmap is used only to size the scratch buffers and to build the preview; it is
     * recycled once the preview has been processed.
     */
    private suspend fun createItem(uri: Uri) {
        val previewSize = previewSize ?: return
        val myBitmap = context.loadBitmap(uri, IMAGE_SIZE_LIMIT) ?: return
        Log.i(TAG, "createItem: bitmap: ${myBitmap.width} x ${myBitmap.height} ${myBitmap.getMegaPixels()}")
        initPixelsBuffer(myBitmap)
        Log.d(TAG, "createItem: buffer created: preview: ${previewBuffer.capacity()} pixels: ${pixelsBuffer.capacity()}")
        val preview = BitmapKtx.resize(myBitmap, previewSize)
        processItem(preview, uri)
        myBitmap.recycle()
        updateItem(
            uri = uri,
            status = ImageStatus.SUCCEED,
            preview = preview
        )
    }

    /**
     * The thumbnail is built in a separate coroutine alongside the native work. `bufferSrc` ends
     * up holding the unmodified preview pixels, while `applyParams` writes the enhanced result
     * into the preview bitmap. Later edits can therefore start again from the original pixels
     * instead of building on earlier edits.
     */
    private suspend fun processItem(preview: Bitmap, uri: Uri) {
        previewScope?.launch(ioDispatcher) {
            thumbnailsManager.create(uri, preview)
        }

        val bufferSrc = nativeManager.createEmptyBuffer(preview)
        val profile = nativeManager.createProfile(preview, bufferSrc)
        // `clear` resets the position to 0, so the copy fills the buffer from its start after
        // `createProfile` has used it.
        bufferSrc.clear()
        preview.copyPixelsToBuffer(bufferSrc)
        val detectedSceneId = nativeManager.getScene(profile)
        val detectedScene = ParamsRepository.getScene(detectedSceneId)
        Log.d(TAG, "processItem: detectedSceneId:$detectedSceneId")
        pfcParams.reset()
        nativeManager.readScenePreset(detectedScene.id, pfcParams)
        // The detected scene's preset is read at a fixed AI strength of 80, and that becomes the
        // image's starting BatchParam.
        nativeManager.setAiStrength(80, pfcParams)
        Log.d(
            TAG, "processItem: exposure: ${pfcParams.core_iStrength}" +
                    " sharpening: ${pfcParams.fb_iLipSharpen}" +
                    " dynamic: ${pfcParams.v3_iDynamic}"
        )
        nativeManager.applyParams(bufferSrc, profile, pfcParams, preview, pixelsBuffer)
        val aiParams = BatchParam()
        aiParams.setup(detectedScene, pfcParams)
        val data = ImageProperties(
            uri = uri,
            pixels = bufferSrc,
            profile = profile,
            params = aiParams,
            preview = preview
        )
        properties[uri] = data
    }

    /**
     * Uses the given item, or else the current selection, and returns null if there is none or it
     * has not been processed yet; that null makes every edit entry point stop. Both the list entry
     * and the given instance are marked LOADING. On Main the list and index are republished, and
     * the selection is re-emitted only when `notifySelect` is set and a param is already selected.
     */
    private suspend fun startEditImage(
        item: ImageItem? = null,
        notifySelect: Boolean = true
    ): ImageProperties? {
        val imageItem = item ?: selectedImage.value ?: return null
        val uri = imageItem.media.uri
        val data = properties[uri] ?: return null
        // Stays -1 when the item is not in the list, and is published as -1.
        var index = -1
        for ((i, im) in images.withIndex()) {
            if (im.media.uri == uri) {
                im.status = ImageStatus.LOADING
                index = i
                break
            }
        }
        imageItem.status = ImageStatus.LOADING
        withContext(Dispatchers.Main) {
            if (notifySelect) {
                selectedParam.value?.let { param ->
                    _selectedImage.value = imageItem
                    _selectedParam.value = param
                }
            }
            _result.value = images
            _notifyIndex.value = index
        }
        return data
    }

    /**
     * Null bitmaps and a progress of 0 leave those fields unchanged, so progress cannot be reset
     * to 0 through this method. At the end the current selection and param are assigned again, so
     * their observers run again with the updated item.
     */
    private suspend fun updateItem(
        uri: Uri,
        status: ImageStatus,
        preview: Bitmap? = null,
        cropped: Bitmap? = null,
        progress: Int = 0
    ) {
        withContext(Dispatchers.Main) {
            val index = images.indexOfFirst { it.media.uri == uri }
            if (index != -1) {
                images[index].also {
                    it.status = status
                    preview?.let { previewBitmap ->
                        it.preview = previewBitmap
                    }
                    cropped?.let { croppedBitmap ->
                        it.cropped = croppedBitmap
                    }
                    if (progress != 0) {
                        it.progress = progress
                    }
                }
            }
            _result.value = images
            _notifyIndex.value = index

            _selectedImage.value.also { selected ->
                _selectedParam.value.also { param ->
                    _selectedImage.value = selected
                    _selectedParam.value = param
                }
            }
        }
    }

    /**
     * `lastOrNull` picks the last entry if a URI appears twice. The param is null while the image
     * is still unprocessed, and `checkActiveParams` then returns without posting.
     */
    private suspend fun selectItem(uri: Uri) {
        withContext(Dispatchers.Main) {
            val image = images.lastOrNull { it.media.uri == uri }
            val param = properties[uri]?.params
            thumbnailsManager.selectItem(uri)
            _selectedImage.value = image
            _selectedParam.value = param
            checkActiveParams()
        }
    }

    /**
     * The values are rebuilt from the image's scene preset at the new strength rather than scaled
     * from the current values, and then copied into the image's BatchParam.
     */
    fun setAiStrength(strength: Int) = previewScope?.launch(ioDispatcher) {
        // The selected param still holds the old strength here, so it is not sent to the slider again.
        val data = startEditImage(notifySelect = false) ?: return@launch
        val params = data.params
        pfcParams.reset()
        nativeManager.readScenePreset(params.getSceneId(), pfcParams)
        nativeManager.setAiStrength(strength, pfcParams)
        params.setAiStrength(strength)
        params.readFromPfcParam(pfcParams)
        onApplyParams(data)
    }

    /**
     * For Original no preset is read, so the BatchParam is filled from the freshly reset PFCParam
     * with an AI strength of 0.
     */
    fun setScene(scene: AiScene) = previewScope?.launch(ioDispatcher) {
        val data = startEditImage() ?: return@launch
        val params = data.params
        params.setScene(scene)
        pfcParams.reset()
        if (scene != AiScene.Original) {
            nativeManager.readScenePreset(scene.id, pfcParams)
        } else {
            params.setAiStrength(0)
        }
        params.readFromPfcParam(pfcParams)
        onApplyParams(data)
    }

    fun onSceneAuto() = previewScope?.launch(ioDispatcher) {
        val data = startEditImage() ?: return@launch
        val params = data.params
        params.applyAuto()
        onApplyParams(data)
    }

    fun setParamStrength(param: Param, strength: Int) = previewScope?.launch(ioDispatcher) {
        val data = startEditImage() ?: return@launch
        data.params.apply {
            updateValue(param, strength)
            onApplyParams(data)
        }
    }

    /**
     * AiRetouch is resolved inside BatchParam; other presets are read from the native side and
     * only the beautify values are copied in.
     */
    fun setBeautifyPreset(preset: BeautifyPreset) = previewScope?.launch(ioDispatcher) {
        val data = startEditImage() ?: return@launch
        val params = data.params
        params.setBeautifyPreset(preset)
        if (preset == BeautifyPreset.AiRetouch) {
            params.applyRetouchPreset()
        } else {
            pfcParams.reset()
            nativeManager.readBeautifyPreset(preset, pfcParams)
            params.readBeautifyParam(pfcParams)
        }
        onApplyParams(data)
    }

    fun setLooksPreset(preset: LooksPreset) = previewScope?.launch(ioDispatcher) {
        val data = startEditImage() ?: return@launch
        data.params
            .setLooksPreset(preset)
        onApplyParams(data)
    }

    /**
     * Returns early when the given param equals the selected one.
     */
    fun setBatchParams(param: BatchParam) = previewScope?.launch(ioDispatcher) {
        if (_selectedParam.value == param) return@launch

        val data = startEditImage() ?: return@launch
        data.params
            .copyFrom(param)
        onApplyParams(data)
    }

    /**
     * Always starts from a reset PFCParam and the stored original pixels, writing the result into
     * the stored preview bitmap. Each edit is therefore the whole current BatchParam applied once
     * to the original pixels.
     */
    private suspend fun onApplyParams(properties: ImageProperties) {
        pfcParams.reset()
        properties.params.writeToPfcParam(pfcParams)

        nativeManager.applyParams(
            pixels = properties.pixels,
            profile = properties.profile,
            param = pfcParams,
            dst = properties.preview,
            buffer = previewBuffer
        )

        updateItem(
            uri = properties.uri,
            status = ImageStatus.SUCCEED,
            preview = properties.preview
        )
        checkActiveParams()
    }

    /**
     * The flag is set before launching, so `executeLoop` stops taking images while the export
     * runs.
     */
    fun exportImages(items: List<ItemMedia>) {
        _isExporting.set(true)
        exportJob = executeExport(items, ExportDst.GALLERY)
    }

    fun shareImages(items: List<ItemMedia>) {
        _isExporting.set(true)
        exportJob = executeExport(items, ExportDst.CACHE)
    }

    /**
     * Runs one export in the caller's coroutine, saving to the cache, and clears the flag itself
     * afterwards.
     */
    suspend fun shareImage(item: ItemMedia): Uri? {
        _isExporting.set(true)
        val uri = export(item, ExportDst.CACHE)
        _isExporting.set(false)
        return uri
    }

    /**
     * Clears earlier results and the cache, then marks every image EXPORTING with progress 0,
     * including those not in `items`. Items are exported one after another, and the flag is
     * cleared at the end even if some exports returned null.
     */
    private fun executeExport(items: List<ItemMedia>, dst: ExportDst): Job? {
        return previewScope?.launch(ioDispatcher) {
            _exportUriList.clear()
            storageUtil.clearCache()

            images.forEach {
                it.status = ImageStatus.EXPORTING
                it.progress = 0
            }

            withContext(Dispatchers.Main) {
                _result.value = images
                _notifyIndex.value = -1
            }
            _notifyIndex.postValue(-1)

            for (item in items) {
                export(item, dst)
            }
            _isExporting.set(false)
        }
    }

    /**
     * Progress moves 10, 20, 45, 70, 90, 100. At each `_isExporting` check a cancelled export
     * returns null and recycles its bitmap. A cropped bitmap is copied first, so the bitmap held
     * by the list item is never recycled here.
     */
    suspend fun export(item: ItemMedia, dst: ExportDst): Uri? {
        val uri = item.uri
        val properties = properties[uri] ?: return null
        val imageItem = images.firstOrNull { it.media.uri == uri }
        val cropped = imageItem?.cropped

        if (!_isExporting.get()) return null
        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTING,
            progress = 10
        )

        val bitmap = if (cropped != null) {
            cropped.copy(cropped.config, cropped.isMutable)
        } else {
            context.loadBitmap(item.uri, IMAGE_SIZE_LIMIT) ?: return null
        }

        initPixelsBuffer(bitmap)

        if (!_isExporting.get()) {
            bitmap.recycle()
            return null
        }
        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTING,
            progress = 20
        )

        val profile = nativeManager.createProfile(bitmap, pixelsBuffer)

        if (!_isExporting.get()) {
            bitmap.recycle()
            return null
        }
        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTING,
            progress = 45
        )

        pfcParams.reset()
        properties.params.writeToPfcParam(pfcParams)

        // Loads the full bitmap's pixels into the buffer from position 0; `applyParams` then
        // writes the enhanced result back into `bitmap` itself.
        pixelsBuffer.clear()
        bitmap.copyPixelsToBuffer(pixelsBuffer)

        nativeManager.applyParams(pixelsBuffer, profile, pfcParams, bitmap)

        if (!_isExporting.get()) {
            bitmap.recycle()
            return null
        }
        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTING,
            progress = 70
        )

        val result = when (dst) {
            ExportDst.GALLERY -> storageUtil.saveGalleryImage(bitmap, uri, item.name)
            ExportDst.CACHE -> storageUtil.saveToCache(bitmap, uri, item.name)
        }

        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTING,
            progress = 90
        )
        bitmap.recycle()
        // A null save result is not recorded; a saved image is recorded even if the export is
        // cancelled just after.
        result?.let { _exportUriList.add(it) }

        if (!_isExporting.get()) return null
        updateItem(
            uri = uri,
            status = ImageStatus.EXPORTED,
            progress = 100
        )
        return result
    }

    /**
     * The flag is cleared before cancelling, so a running export also stops at its next flag
     * check. `clearExport` sets LiveData values directly, so this must be called on the main
     * thread.
     */
    fun cancelExport() {
        _isExporting.set(false)
        exportJob?.cancel()
        clearExport()
    }

    fun clearExport() {
        images.forEach {
            it.status = ImageStatus.SUCCEED
            it.progress = 0
        }
        _result.value = images
        _notifyIndex.value = -1
        _exportUriList.clear()
    }

    /**
     * Copies the selected image's params into every other processed image and re-applies each in
     * turn; images without `properties` are skipped.
     */
    fun syncAll() = previewScope?.launch(ioDispatcher) {
        val selected = selectedImage.value ?: return@launch
        val selectedParam = selectedParam.value ?: return@launch
        images.forEachIndexed { i, item ->
            if (item.media.uri == selected.media.uri) return@forEachIndexed
            properties[item.media.uri]?.let {
                item.status = ImageStatus.LOADING
                _notifyIndex.postValue(i)
                it.params
                    .sync(selectedParam)
                onApplyParams(it)
            }
        }
    }

    /**
     * Only images after the selected one are synced; for example, with index 2 selected out of 5,
     * images 3 and 4 are updated.
     */
    fun syncForward() = previewScope?.launch(ioDispatcher) {
        val selected = selectedImage.value ?: return@launch
        val selectedParam = selectedParam.value ?: return@launch
        val selectedIndex = images.indexOfFirst { it.media.uri == selected.media.uri }
        if (selectedIndex == -1) return@launch
        images.forEachIndexed { i, item ->
            if (i <= selectedIndex) return@forEachIndexed
            properties[item.media.uri]?.let {
                item.status = ImageStatus.LOADING
                _notifyIndex.postValue(i)
                it.params
                    .sync(selectedParam)
                onApplyParams(it)
            }
        }
    }

    /**
     * Both buffers are sized from the same bitmap and grow only when a larger one arrives; they
     * never shrink. Example: after a 12 MP bitmap, an 8 MP one reuses the buffers and a 16 MP one
     * reallocates them. Nulling them before `System.gc()` leaves the old buffers unreferenced
     * before the new ones are allocated.
     */
    private fun initPixelsBuffer(preview: Bitmap) {
        if (_pixelsBuffer == null) {
            _previewBuffer = nativeManager.createEmptyBuffer(preview)
            _pixelsBuffer = nativeManager.createEmptyBuffer(preview)
        } else if (preview.allocationByteCount > (_pixelsBuffer?.capacity() ?: 0)) {
            _previewBuffer = null
            _pixelsBuffer = null
            System.gc()
            _previewBuffer = nativeManager.createEmptyBuffer(preview)
            _pixelsBuffer = nativeManager.createEmptyBuffer(preview)
        }
    }

    /**
     * `postValue` lets this run from either the Main or the IO path.
     */
    private fun checkActiveParams() {
        val aiParams = this.selectedParam.value ?: return
        val tunes = aiParams.getActiveTunes()
        val groups = aiParams.getActiveGroups()
        _activeTunes.postValue(tunes)
        _activeGroups.postValue(groups)
    }

    /**
     * Errors are logged and recorded so that `create` still goes on to load the new items.
     */
    private suspend fun release() {
        try {
            internalRelease()
        } catch (e: Exception) {
            Log.e(TAG, "release Exception: ", e)
            Firebase.crashlytics.recordException(e)
        }
    }

    /**
     * Resets only the published state and thumbnails; unlike `internalRelease`, it neither
     * recycles bitmaps nor clears `images`.
     */
    fun clear() {
        _selectedImage.value = null
        _result.value = emptyList()
        _removeIndex.value = NOTIFY_ALL
        Log.d(TAG, "clear: ")
        thumbnailsManager.clear()
    }

    /**
     * Recycles the bitmaps of every list entry and every stored `properties` entry before clearing
     * both, so neither may be used afterwards.
     */
    private suspend fun internalRelease() {
        Log.w(TAG, "internalRelease: ")
        nextImage.set(null)
        withContext(uiDispatcher) {
            _selectedImage.value = null
            _result.value = emptyList()
            _removeIndex.value = NOTIFY_ALL
        }
        images.forEach {
            it.preview?.recycle()
            it.cropped?.recycle()
        }
        images.clear()
        properties.forEach {
            it.value.image?.recycle()
            it.value.preview.recycle()
        }
        properties.clear()
        thumbnailsManager.release()
        _exportUriList.clear()
        Log.w(TAG, "internalRelease: released")
        System.gc()
    }

    private fun bytesToString(value: Int): String {
        // 1048576 is 1024 × 1024, so 5242880 formats as "5.00 MB".
        return String.format("%.2f MB", value / 1048576.0)
    }

    private fun Bitmap.getMegaPixels(): String {
        // 4000 × 3000 gives "12.00 MP".
        val value = width * height / 1_000_000f
        return String.format("%.2f MP", value)
    }

    companion object {
        const val IMAGE_SIZE_LIMIT = 32f
        /**
         * Same value as the -1 that `_notifyIndex` uses for a whole-list refresh.
         */
        const val NOTIFY_ALL = -1
    }
}
