/*
 * A camera screen that connects a live camera view to a frame processor, shutter, mode and ratio
 * controls, and a thumbnail of the last capture. Setup wires the camera callbacks and then the
 * controls, and keeps the camera hidden until both permissions are granted. Each inference frame
 * goes to the processor on the IO dispatcher with the slider strength, and the result is passed
 * back to the camera view. Saved photos and finished recordings record their path and type on the
 * main scope, and a thumbnail tap reads these to open the image or video preview. When the camera
 * reports a new aspect ratio, the preview ratio and control anchors are rebuilt with a
 * ConstraintSet.
 */
package io.prirolor.dynamic.ui.camera

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.animation.LayoutTransition
import android.graphics.Bitmap
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isInvisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.renderscript.Toolkit
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.databinding.FragmentCameraBinding
import io.prirolor.dynamic.ktx.hasPermissions
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.utils.MediaUtils
import io.prirolor.dynamic.utils.StorageUtil
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject
import kotlinx.coroutines.launch
import photos.eyeq.dynamic.CameraListener
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.DynamicProcessor
import photos.eyeq.dynamic.camera.AspectRatio
import photos.eyeq.dynamic.camera.LensFacing
import photos.eyeq.dynamic.ktx.onValueChanged
import photos.eyeq.dynamic.model.ScreenRotation
import photos.eyeq.dynamic.model.ScreenSizes
import photos.eyeq.dynamic.widget.CameraModeView
import photos.eyeq.dynamic.widget.CameraShutterView

@AndroidEntryPoint(BaseFragment::class)
class CameraFragment : Hilt_CameraFragment<FragmentCameraBinding>(), DynamicListener {

    companion object {
        private val nameFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
        /**
         * The permission callback checks every result, so both must be granted before the camera
         * is shown.
         */
        private val cameraPermissions = arrayOf(CAMERA, RECORD_AUDIO)
    }

    // The preview's GL surface, which starts the camera, is made only once the camera is visible.
    private val requestCameraPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        if (permissions.values.all { it }) {
            // A single denial leaves the camera invisible, and no new request is made here.
            binding.dynamicCamera.isInvisible = false
        }
    }

    private val viewModel by viewModels<CameraViewModel>()

    @Inject
    lateinit var storageUtil: StorageUtil

    @Inject
    internal lateinit var dynamicProcessor: DynamicProcessor

    /**
     * Written by the slider on the main thread and read on the IO dispatcher in onInference;
     * divided by 100, so the default 80 becomes 0.8.
     */
    private val strength = AtomicInteger(80)

    private var lensFacing = LensFacing.BACK
    /**
     * Remembers the photo ratio so that leaving VIDEO mode, which forces 16:9, restores it.
     */
    private var cameraAspect = AspectRatio.ASP_4x3

    private val sizeMap = HashMap<Int, Size>()
    /**
     * Replaced by the size table that matches the ratio chosen in the settings panel.
     */
    private var sizeList = ScreenSizes.SIZES_4x3

    /**
     * Stays null until the first photo is saved or recording finishes, so a thumbnail tap before
     * then does nothing.
     */
    private var lastItemType: MediaType? = null
    private var lastItemPath: String? = null

    /**
     * Uptime difference between stop and start, e.g. start 10000 and stop 25500 give 15500 ms.
     */
    private var recordDuration: Long = 0L
    private var recordStartTime: Long = 0L

    /**
     * Computed on each read, so each recording gets the current time in its name, prefixed and
     * ending in .mp4.
     */
    private val videoFileName: String
        get() {
            val filename = "PFC_${nameFormatter.format(LocalDateTime.now())}.mp4"
            return filename
        }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentCameraBinding {
        return FragmentCameraBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        binding.apply {
            // Deflicker state is reset before the camera starts delivering frames for this view.
            dynamicProcessor.resetDeflicker()
            setupCamera()
            setupCameraControl()
            // Hidden before the request, and the permission callback reveals it once both are
            // granted.
            if (!hasPermissions(*cameraPermissions)) {
                dynamicCamera.isInvisible = true
                requestCameraPermissions.launch(cameraPermissions)
            }

            // Installed 100 ms later, so only later layout changes, such as ratio switches,
            // animate as CHANGING transitions.
            root.postDelayed({
                val transition = LayoutTransition()
                transition.enableTransitionType(LayoutTransition.CHANGING)
                root.layoutTransition = transition
            }, 100)

            resultPreview.setOnClickListener {
                val path = lastItemPath ?: return@setOnClickListener
                when (lastItemType) {
                    // Image paths are parsed as a Uri, and if fetchInfo yields null no navigation
                    // happens.
                    MediaType.IMAGE -> MediaUtils.fetchInfo(requireContext(), Uri.parse(path))
                        ?.let { navigate(CameraFragmentDirections.actionPreviewImage(arrayOf(it))) }
                    MediaType.VIDEO -> navigate(CameraFragmentDirections.actionPreviewVideo(path))
                    else -> {
                    }
                }
            }
        }
    }

    override fun setupObservers() {
        binding.apply {
            viewModel.rotation.observe(viewLifecycleOwner) { rotation ->
                dynamicCamera.setRotation(rotation)
                // Icons counter-rotate against the device, e.g. ROTATION_90 turns them by -90
                // degrees and ROTATION_270 by 90 degrees.
                val rot = when (rotation) {
                    ScreenRotation.ROTATION_90 -> -90f
                    ScreenRotation.ROTATION_270 -> 90f
                    else -> 0f
                }
                resultPreview.animate().rotation(rot).start()
                cameraSwitch.animate().rotation(rot).start()
            }
        }
    }

    private fun setupCamera() {
        binding.apply {
            // The !! throws if the camera service is unavailable.
            val cameraManager = ContextCompat.getSystemService(requireContext(), CameraManager::class.java)!!
            dynamicCamera.setCameraManager(cameraManager)
            dynamicCamera.setFps(24)
            dynamicCamera.setDynamicListener(this@CameraFragment)
            dynamicCamera.setCameraListener(object : CameraListener {
                override fun onAspectChange(aspectRatio: AspectRatio) {
                    changeLayoutRatio(aspectRatio)
                }

                override fun onMockFrame(bitmap: Bitmap): Bitmap? {
                    // Mock frames are replaced by a blur of radius 25, the largest radius the
                    // Toolkit blur accepts.
                    return Toolkit.blur(bitmap, 25)
                }

                override fun onFocus(event: MotionEvent, size: Size) {
                    showFocusPoint(event)
                }

                override fun onRecordFinished(resultPath: String) {
                    showThumbnail(path = resultPath)
                    // The last-item fields are set inside a lifecycleScope coroutine, which runs
                    // on the main thread whatever thread this callback uses.
                    lifecycleScope.launch {
                        lastItemPath = resultPath
                        lastItemType = MediaType.VIDEO
                    }
                }
            })
        }
    }

    private fun setupCameraControl() {
        binding.apply {
            btnCameraSettings.onClick { cameraSettings.toggle() }
            cameraSwitch.setOnClickListener {
                cameraSwitch.switchAnim()
                onCameraSwitch()
            }

            strengthSlider.onValueChanged { value ->
                strength.set(value.toInt())
            }

            cameraSettings.onRatioChange { ratio ->
                sizeList = when (ratio) {
                    AspectRatio.ASP_16x9 -> ScreenSizes.SIZES_16x9
                    AspectRatio.ASP_4x3 -> ScreenSizes.SIZES_4x3
                }
                cameraAspect = ratio
                // Applied at once, even though VIDEO mode overrides the ratio with 16:9 until
                // CAMERA mode is chosen again.
                dynamicCamera.setRatio(cameraAspect)
            }
            cameraMode.setOnModeChangeListener { mode ->
                cameraShutter.setMode(mode)
                when (mode) {
                    CameraModeView.CameraMode.CAMERA -> {
                        btnCameraSettingsFrame.visibility = View.VISIBLE
                        dynamicCamera.setRatio(cameraAspect)
                    }
                    CameraModeView.CameraMode.VIDEO -> {
                        btnCameraSettingsFrame.visibility = View.GONE
                        cameraSettings.visibility = View.GONE
                        // Video always uses 16:9, and the ratio settings are hidden so they cannot
                        // change it mid-mode.
                        dynamicCamera.setRatio(AspectRatio.ASP_16x9)
                    }
                }
            }

            cameraShutter.setShutterListener(object : CameraShutterView.Listener {
                override fun onCapture() {
                    dynamicCamera.takePicture { bitmap ->
                        Log.d("CameraFragment", "onCapture: ${bitmap.width}x${bitmap.height}")

                        // The thumbnail comes from the in-memory bitmap before the save finishes;
                        // the saved path is then published on the main scope.
                        lifecycleScope.launch(ioDispatcher) {
                            showThumbnail(bitmap = bitmap, path = null)
                            val savedPath = storageUtil.saveCameraImage(bitmap)
                            lifecycleScope.launch {
                                lastItemPath = savedPath
                                lastItemType = MediaType.IMAGE
                            }
                        }
                    }
                }

                override fun onStartRecord() {
                    recordStartTime = SystemClock.uptimeMillis()
                    dynamicCamera.startRecord(context, videoFileName)

                    // Switch and mode controls stay hidden while recording so lens and mode cannot
                    // change until onStopRecord shows them.
                    cameraSwitch.hide()
                    cameraMode.hide()
                }

                override fun onStopRecord() {
                    recordDuration = SystemClock.uptimeMillis() - recordStartTime
                    dynamicCamera.stopRecord()

                    cameraSwitch.show()
                    cameraMode.show()
                }
            })
        }
    }

    override fun onInference(frameBuffer: ByteBuffer) {
        // One coroutine per frame; the result is applied only while the fragment is alive, since
        // the binding is gone after the view is destroyed.
        lifecycleScope.launch(ioDispatcher) {
            val deflicker = dynamicProcessor.processVideoFrame(
                frameBuffer,
                strength.get() / 100f,
                true
            )
            if (isFragmentAlive) {
                binding.dynamicCamera.setDynamicParams(deflicker)
            }
        }
    }

    private fun onCameraSwitch() {
        binding.apply {
            // Toggles between the two lens directions and hands the new one to the camera.
            lensFacing = when (lensFacing) {
                LensFacing.FRONT -> LensFacing.BACK
                LensFacing.BACK -> LensFacing.FRONT
            }
            dynamicCamera.setLensFacing(lensFacing)
            lensFacing.name.lowercase().replaceFirstChar { it.uppercase() }
        }
    }

    /**
     * Clones the current constraints, sets the preview ratio and re-anchors the controls: with
     * 16:9 the shutter sits at the preview bottom with the strength frame above it; with 4:3 the
     * shutter sits above the mode bar and the strength frame sits at the preview bottom.
     */
    private fun changeLayoutRatio(aspectRatio: AspectRatio) {
        val ratio = when (aspectRatio) {
            AspectRatio.ASP_16x9 -> "W,16:9"
            AspectRatio.ASP_4x3 -> "W,4:3"
        }
        val set = ConstraintSet()
        set.clone(binding.root)
        set.setDimensionRatio(binding.dynamicCamera.id, ratio)
        when (aspectRatio) {
            AspectRatio.ASP_16x9 -> {
                set.connect(binding.cameraShutter.id, ConstraintSet.BOTTOM, binding.dynamicCamera.id, ConstraintSet.BOTTOM)
                set.connect(binding.strengthFrame.id, ConstraintSet.BOTTOM, binding.cameraShutter.id, ConstraintSet.TOP)
            }
            AspectRatio.ASP_4x3 -> {
                set.connect(binding.cameraShutter.id, ConstraintSet.BOTTOM, binding.cameraMode.id, ConstraintSet.TOP)
                set.connect(binding.strengthFrame.id, ConstraintSet.BOTTOM, binding.dynamicCamera.id, ConstraintSet.BOTTOM)
            }
        }
        set.applyTo(binding.root)
    }

    private fun showFocusPoint(event: MotionEvent) {
        binding.cameraFocus.apply {
            // Centres the marker on the touch point in screen coordinates, clamped only at the
            // left and top, e.g. rawX 20 with width 80 gives -20, which becomes 0.
            this.x = (event.rawX - this.width / 2).coerceAtLeast(0f)
            this.y = (event.rawY - this.height / 2).coerceAtLeast(0f)
            this.showAnimate()
        }
    }

    /**
     * Needs a bitmap or a path, and the bitmap wins when both are given; may be called from the IO
     * dispatcher, so Glide runs in a main-scope coroutine.
     */
    private fun showThumbnail(bitmap: Bitmap? = null, path: String? = null) {
        if (bitmap == null && path == null) {
            return
        }
        if (!isFragmentAlive) {
            return
        }
        lifecycleScope.launch {
            Glide.with(binding.resultPreview)
                .load(bitmap ?: path)
                .into(binding.resultPreview)
            if (binding.resultPreview.visibility != View.VISIBLE) {
                binding.resultPreview.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroyView() {
        // The camera is released before super, while the binding is still reachable.
        binding.dynamicCamera.release()
        super.onDestroyView()
    }

}
