/*
 * Picks a preview size whose measured frame rate reaches a minimum, caching each result per lens,
 * aspect ratio and fps in SharedPreferences. Without a cached size, the search starts at the
 * recorded layout size with smaller standard sizes on a stack. Each step call counts a frame;
 * after a warm-up, fps is measured over fixed windows and checkSizeFps accepts the size or tries
 * the next one.
 */
package photos.eyeq.dynamic.camera

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.util.Size
import androidx.core.content.edit
import java.util.Stack
import java.util.concurrent.atomic.AtomicBoolean
import photos.eyeq.dynamic.ktx.isSmaller
import photos.eyeq.dynamic.model.ScreenSizes

class CameraRendererManager(private val context: Context, private val cameraConfig: CameraConfig) {
    private lateinit var layoutSize16x9: Size
    private lateinit var layoutSize4x3: Size
    private lateinit var lastSize: Size
    private val sizeStack: Stack<Size> = Stack<Size>()
    /**
     * Counts warm-up frames from 0 to warmUpFrames, then holds the wall-clock start of the
     * measurement window; 0 restarts the warm-up.
     */
    private var lastFpsTimestamp = 0L
    private var frameCounter = 0
    private val framesDelta = 15
    private var warmUpFrames: Long = 4
    private var listener: Listener? = null
    val isAutoSizing = AtomicBoolean(false)
    private val settings  by lazy {  CameraSettings(context)}

    fun init() {
        Log.d("RendererManagerX", "init: ")
        setAutoSize(true, cameraConfig.minFps)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * lastSize follows every layout, but each aspect ratio keeps only its first recorded size.
     */
    fun setLayoutSize(layoutSize: Size) {
        Log.d("RendererManagerX", "setLayoutSize: $layoutSize")
        this.lastSize = layoutSize

        when (cameraConfig.aspectRatio) {
            AspectRatio.ASP_16x9 -> if (!::layoutSize16x9.isInitialized) layoutSize16x9 = layoutSize
            AspectRatio.ASP_4x3 -> if (!::layoutSize4x3.isInitialized) layoutSize4x3 = layoutSize
        }
    }

    @Synchronized
    fun setManualSize(size: Size) {
        listener?.onUpdateSize(size)
    }

    /**
     * A cached size ends auto-sizing without measuring. The other paths read the lateinit layout
     * size for the current ratio, so setLayoutSize must have recorded one or this throws.
     */
    @Synchronized
    fun setAutoSize(isAuto: Boolean, minFPS: Int) {
        val lensFacing = cameraConfig.lensFacing
        val aspectRatio = cameraConfig.aspectRatio
        Log.v(
            "RendererManagerX",
            "setAutoSize: lensFacing:$lensFacing aspectRatio:$aspectRatio minFPS:$minFPS ",
        )

        if (isAuto) {
            val fpsSize = settings.getFpsSize(cameraConfig.lensFacing, cameraConfig.aspectRatio, minFPS)
            if (fpsSize != null) {
                Log.i(
                    "RendererManagerX",
                    "setAutoSize: we have size $fpsSize for ${cameraConfig.aspectRatio} and $minFPS fps")
                isAutoSizing.set(false)
                listener?.onUpdateSize(fpsSize)
                return
            }
        }

        isAutoSizing.set(isAuto)
        if (isAuto) {
            cameraConfig.minFps = minFPS
            startAutoSizeMatch()
        } else {
            val size = when (cameraConfig.aspectRatio) {
                AspectRatio.ASP_16x9 -> layoutSize16x9
                AspectRatio.ASP_4x3 -> layoutSize4x3
            }
            listener?.onUpdateSize(size)
        }
    }

    /**
     * The layout size is pushed last, so with filtered [A, B] and layout L the trial order is L, L
     * again, B, then A.
     */
    private fun startAutoSizeMatch() {
        val size = when (cameraConfig.aspectRatio) {
            AspectRatio.ASP_16x9 -> layoutSize16x9
            AspectRatio.ASP_4x3 -> layoutSize4x3
        }

        val sizes = when (cameraConfig.aspectRatio) {
            AspectRatio.ASP_16x9 -> ScreenSizes.SIZES_16x9.filter { it.isSmaller(size) }
            AspectRatio.ASP_4x3 -> ScreenSizes.SIZES_4x3.filter { it.isSmaller(size) }
        }

        listener?.onUpdateSize(size)
        lastSize = size

        sizeStack.clear()
        sizeStack.addAll(sizes)
        sizeStack.add(size)
        lastFpsTimestamp = 0L
    }

    @Synchronized
    fun step() {
        // Until a timestamp is stored, lastFpsTimestamp counts warm-up frames
        if (lastFpsTimestamp <= framesDelta) {
            // Values 0 to 3 are incremented; the fifth call stores the current time, far above
            // framesDelta, so later calls skip this branch.
            if (lastFpsTimestamp == warmUpFrames) {
                frameCounter = 0
                lastFpsTimestamp = System.currentTimeMillis()
            } else {
                lastFpsTimestamp++
            }
            return
        }
        frameCounter++

        if (frameCounter % framesDelta == 0) {
            val lastTimestamp = System.currentTimeMillis()
            val elapsed: Long = lastTimestamp - lastFpsTimestamp
            // 15 frames in 520 ms give 28.85 and fps 29, since one is added before truncating.
            val fpsEval = (framesDelta * 1000.0f) / elapsed
            val fps = (fpsEval + 1.0f).toInt()
            lastFpsTimestamp = lastTimestamp
            frameCounter = 0
            listener?.onFpsAvailable(fpsEval)
            if (isAutoSizing.get())
                Log.v("RendererManagerX", "step: size:$lastSize fps:$fps")
            checkSizeFps(fps)
        }
    }

    /**
     * An empty stack accepts the current size at any fps; below minFps the next size is applied
     * and the warm-up restarts.
     */
    private fun checkSizeFps(fps: Int) {
        if (!isAutoSizing.get()) return
        if (sizeStack.isEmpty()) {
            isAutoSizing.set(false)
            onSizeFound(fps, lastSize)
            return
        }

        if (fps < cameraConfig.minFps) {
            val sizeNew = sizeStack.pop()
            lastSize = sizeNew
            listener?.onUpdateSize(sizeNew)
            lastFpsTimestamp = 0L
        } else {
            isAutoSizing.set(false)
            onSizeFound(fps, lastSize)
        }
    }

    /**
     * Saved under the configured minFps, not the measured fps, so a later setAutoSize with that
     * minimum hits the cache.
     */
    private fun onSizeFound(fps: Int, size: Size) {
        listener?.onAutoSizeFound(fps, lastSize)
        settings.saveSizeFps(cameraConfig.lensFacing, cameraConfig.aspectRatio, cameraConfig.minFps, size)
    }



    class CameraSettings(private val context: Context) {
        companion object {
            private const val KEY_PREFIX = "camera_settings"
        }

        private val sharedPref: SharedPreferences by lazy {
            createSharedPreferences(context) }

        /**
         * Keys look like camera_settings_BACK_ASP_16x9_FPS_30, with values such as 1920x1080.
         */
        fun saveSizeFps(
            lensFacing: LensFacing,
            aspectRatio: AspectRatio,
            fps: Int,
            size: Size) {
            val key = "${KEY_PREFIX}_${lensFacing.name}_${aspectRatio.name}_FPS_$fps"
            sharedPref.edit {
                putString(key, size.toString())
            }
        }

        /**
         * Missing and unparsable entries both return null, so the caller measures again.
         */
        fun getFpsSize(lensFacing: LensFacing, aspectRatio: AspectRatio, fps: Int): Size? {
            val key = "${KEY_PREFIX}_${lensFacing.name}_${aspectRatio.name}_FPS_$fps"
            val s = sharedPref.getString(key, null) ?: return null

            return try { Size.parseSize(s) } catch (_: Exception) { null }
        }

        private fun createSharedPreferences(context: Context) =
            context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE)
    }

    interface Listener {
        fun onUpdateSize(size: Size)
        fun onFpsAvailable(fps: Float)
        fun onAutoSizeFound(fps: Int, size: Size)
    }
}
