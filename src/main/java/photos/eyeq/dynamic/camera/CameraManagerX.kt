/*
 * Drives one Android camera2 device that feeds a preview SurfaceTexture, and adds tap-to-focus,
 * aspect-ratio and lens switching, and video recording through CameraMuxer. Public calls are
 * queued onto the single-thread executor, which opens the device. The device callback then builds
 * the session, and the session callback builds the repeating request and reports readiness through
 * syncCallBack. Device, session and capture callbacks run on cameraExecutor from API 28 and on the
 * camera HandlerThread below it. The isRunning, isStarting and isReleased flags are shared across
 * these threads and gate each step, and setCameraManager must come before startCamera.
 */
package photos.eyeq.dynamic.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.Surface

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import photos.eyeq.dynamic.CameraListener
import photos.eyeq.dynamic.CameraSyncCallBack
import photos.eyeq.dynamic.camera.record.CameraMuxerCallBack
import photos.eyeq.dynamic.camera.record.encoder.VideoEncoder
import photos.eyeq.dynamic.camera.record.muxer.CameraMuxer
import photos.eyeq.dynamic.ktx.swap
import photos.eyeq.dynamic.model.ScreenOrientation
import photos.eyeq.dynamic.model.orientation

private const val TAG = "CameraManagerX"

/**
 * cameraConfig supplies ids, sizes, rotation and lens data and holds the shared isConfigured flag,
 * and syncCallBack is told when the camera or encoder becomes ready.
 */
internal class CameraManagerX(
    private val cameraConfig: CameraConfig,
    private val syncCallBack: CameraSyncCallBack
) {

    /**
     * Set by startCamera; openCameraSession resizes its buffers and wraps it in a new Surface for
     * every session, and release frees it only if it was ever set.
     */
    private lateinit var outputTexture: SurfaceTexture

    /**
     * Rebuilt from TEMPLATE_RECORD for each session; the focus code changes it in place, so its AF
     * settings carry into every later repeating request until the next session replaces it.
     */
    private lateinit var captureRequest: CaptureRequest.Builder

    /**
     * Assigned only in createRequest, so code that uses it first checks isRunning, which
     * onConfigured sets after createRequest.
     */
    private lateinit var cameraSession: CameraCaptureSession
    private lateinit var cameraDevice: CameraDevice
    /**
     * The surface that the current request targets; it is released before a replacement is made
     * and in stopCamera, so at most one is held.
     */
    private var outputSurface: Surface? = null
    private lateinit var cameraManager: CameraManager
    private var cameraListener: CameraListener? = null
    /**
     * Created lazily; only cameraHandler and release touch it, and only on API levels below 28.
     */
    private val cameraThread: HandlerThread by lazy { createCameraHandler() }
    /**
     * Receives device, session and capture callbacks on API 28 and above; release shuts it down
     * there.
     */
    private val cameraExecutor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Serialises every public operation, so start, switch, focus, record and release tasks run one
     * at a time in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var currentAspectRatio: AspectRatio = AspectRatio.ASP_4x3

    private var cameraMuxer: CameraMuxer? = null

    /**
     * True from a configured session until stopCamera; startCamera, switchAspectRatio, switchLens
     * and changeFocus check it.
     */
    private val isRunning = AtomicBoolean(false)
    /**
     * Once set it is never cleared, so openCamera, openCameraSession and createRequest return
     * early even for callbacks already in flight.
     */
    private val isReleased = AtomicBoolean(false)
    /**
     * Blocks a second startCamera while the device is opening; onConfigured and stopCamera clear
     * it.
     */
    private var isStarting = AtomicBoolean(false)
    private var stopStart: Boolean = false

    /**
     * Each read wraps the camera thread's looper in a new Handler, and the first read also creates
     * and starts the thread.
     */
    private val cameraHandler
        get() = Handler(cameraThread.looper)

    /**
     * Used only to tag log lines. The substring ends before lastIndex, so it keeps seven digits
     * and drops the final one; for a 13-digit value it keeps the digits at positions 6 to 12.
     */
    private val nowTime get() = System.currentTimeMillis().toString().let { it.substring(it.lastIndex - 7, it.lastIndex) }




    /**
     * A successful open goes straight on to building the capture session, while a disconnect or an
     * error tears the device down through stopCamera.
     */
    private val cameraDeviceCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            Log.v(TAG, "onOpened #$nowTime: ")
            // Kept so that an aspect-ratio change can build a new session on the open device
            // without reopening it.
            cameraDevice = camera
            openCameraSession()
        }

        override fun onDisconnected(camera: CameraDevice) {
            Log.w(TAG, "onDisconnected #$nowTime: ")
            stopCamera()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            Log.e(TAG, "onError #$nowTime: $error")
            stopCamera()
        }
    }

    private val cameraSessionCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            Log.i(TAG, "session onConfigured #$nowTime: ")
            // createRequest runs before isRunning is set, so cameraSession is already assigned
            // when other code sees the camera as running.
            createRequest(session)
            isRunning.set(true)
            isStarting.set(false)
            // Cleared at each start or switch and set here only once the repeating request has
            // been issued.
            cameraConfig.isConfigured.set(true)

            syncCallBack.onCameraReady()

        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            Log.i(TAG, "session onConfigureFailed #$nowTime: ")
            stopCamera()
        }
    }

    /**
     * The encoder is handed to syncCallBack when it is ready; when recording stops it is cleared
     * with null before the listener receives the output path.
     */
    private val muxerCallBack = object : CameraMuxerCallBack {

        override fun onVideoEncoderReady(encoder: VideoEncoder) {
            syncCallBack.onEncoderReady(encoder)
        }

        override fun onRecordingStopped(resultPath: String) {
            syncCallBack.onEncoderReady(null)
            cameraListener?.onRecordFinished(resultPath)
        }

    }


    /**
     * Must be called before startCamera, whose isInitialized check drops the start otherwise.
     */
    fun setCameraManager(cameraManager: CameraManager) {
        this.cameraManager = cameraManager
    }

    fun setCameraListener(listener: CameraListener) {
        this.cameraListener = listener
    }

    /**
     * The listener hears about the tap at once on the caller's thread, while the metering change
     * waits its turn on the executor; any exception from it is logged and swallowed.
     */
    fun onTouch(event: MotionEvent, size: Size) {
        cameraListener?.onFocus(event, size)

        executor.execute {
            try {
                changeFocus(event, size)
            } catch (e: Exception) {
                Log.e(TAG, "changeFocus Exception:", e)
            }
        }
    }

    //----------------------------------openCamera----------------------------------//
    fun startCamera(texture: SurfaceTexture) {

        executor.execute {

            Log.println(Log.ASSERT, TAG, "startCamera #$nowTime: isRunning:${isRunning.get()}")

            // Each guard drops the request silently: no manager yet, a session already running, or
            // an open already in progress.
            if (!::cameraManager.isInitialized) return@execute
            if (isRunning.get()) return@execute
            if (isStarting.get()) return@execute

            isStarting.set(true)

            cameraConfig.run {
                // init receives the manager before openCamera reads cameraId from cameraConfig.
                init(cameraManager)

                isConfigured.set(false)
                outputTexture = texture
                // Remembered so that switchAspectRatio can tell whether the configured ratio has
                // changed since this session was built.
                currentAspectRatio = aspectRatio

                openCamera()

            }

        }

    }


    fun switchAspectRatio() {

        // These snapshots feed only the log line; the task below rereads the live state, because
        // it runs later on the executor.
        val nowTime = nowTime
        val isRunning = isRunning.get()
        val currentAspectRatio = currentAspectRatio
        val aspectRatio = cameraConfig.aspectRatio

        Log.v(TAG, "switchAspectRatio #$nowTime: isRunning:$isRunning current:$currentAspectRatio new:$aspectRatio")

        executor.execute {
            // Nothing happens unless a session is running and cameraConfig's ratio differs from
            // the one the current session was built with.
            if (this.isRunning.get() && this.currentAspectRatio != cameraConfig.aspectRatio) {
                cameraConfig.isConfigured.set(false)
                this.currentAspectRatio = cameraConfig.aspectRatio

                try {
                    cameraSession.stopRepeating()
                }catch (e: Exception){
                    Log.e(TAG, "switchAspectRatio stopRepeating Exception:", e)
                }

                // Reuses the open device with a new surface and session, and onConfigured restarts
                // the repeating request and reports readiness again.
                openCameraSession()
            }
        }

    }

    /**
     * Does not pick a lens itself: it closes the device and reopens whatever cameraConfig.cameraId
     * returns at that moment, and only if a session is running.
     */
    fun switchLens() {
        executor.execute {
            Log.v(TAG, "switchLens #$nowTime:")
            if (isRunning.get()) {

                cameraConfig.isConfigured.set(false)
                restartCamera()
            }
        }
    }


    // start record video
    fun startRecord(context: Context?, outputFile: String) {
        // Start recording
        executor.execute {

            // The codec size from cameraConfig is used as is in portrait and has swap applied in
            // landscape.
            val orientation = cameraConfig.rotation.orientation
            val codecSize = when (orientation) {
                ScreenOrientation.PORTRAIT -> cameraConfig.getCodecSize()
                ScreenOrientation.LANDSCAPE -> cameraConfig.getCodecSize().swap()
            }

            // Initialize recorder
            cameraMuxer = CameraMuxer(context, outputFile, codecSize, cameraConfig).apply {
                setCallBack(muxerCallBack)
            }
            cameraMuxer?.setup()
            cameraMuxer?.startRecord()
        }
    }

    // stop record video
    fun stopRecord() {
        // stop recording
        executor.execute {
            // The output path is reported later through muxerCallBack.onRecordingStopped rather
            // than here.
            cameraMuxer?.stopRecording()
            cameraMuxer = null
        }
    }


    //----------------------------------private fun----------------------------------//

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        Log.v(TAG, "openCamera #$nowTime: ")

        // Ensure the camera is not being destroyed
        if (isReleased.get()) {
            return
        }

        // cameraId is read at open time, so a lens change made in cameraConfig takes effect on the
        // next open.
        val cameraId = cameraConfig.cameraId

        // The executor overload of openCamera exists from API 28; older levels deliver the
        // callbacks on the camera HandlerThread instead.
        if (Build.VERSION.SDK_INT >= 28) {
            cameraManager.openCamera(cameraId, cameraExecutor, cameraDeviceCallback)
        } else {
            cameraManager.openCamera(cameraId, cameraDeviceCallback, cameraHandler)
        }

    }

    private fun openCameraSession() {

        // The texture buffers get the camera size with width and height passed through swap.
        val cameraSize = cameraConfig.cameraSize.swap()
        Log.v(TAG, "openCameraSession #$nowTime: cameraSize:$cameraSize")

        // Ensure the camera is not being destroyed
        if (isReleased.get()) {
            return
        }

        outputTexture.setDefaultBufferSize(cameraSize.width, cameraSize.height)
        // A fresh request means that focus regions set by earlier taps do not carry into the new
        // session.
        captureRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)

        outputSurface?.release()
        val surface = Surface(outputTexture)
        captureRequest.addTarget(surface)
        outputSurface = surface

        // Create a camera session
        if (Build.VERSION.SDK_INT >= 28) {
            val configuration = OutputConfiguration(surface)
            val sessionConfig = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(configuration),
                cameraExecutor,
                cameraSessionCallback
            )
            cameraDevice.createCaptureSession(sessionConfig)
        } else {
            cameraDevice.createCaptureSession(
                listOf(surface),
                cameraSessionCallback,
                cameraHandler
            )
        }
    }

    private fun createRequest(cameraSession: CameraCaptureSession) {
        Log.v(TAG, "createRequest #$nowTime: ")

        // Ensure the camera is not being destroyed
        if (isReleased.get()) {
            return
        }

        if (stopStart) {
            return
        }

        // Stored before any request is issued, because the repeating and focus calls all go
        // through this field.
        this.cameraSession = cameraSession

        // Turn on continuous autofocus
        captureRequest.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO
        )

        startCameraRepeating()
    }

    /**
     * set repeating request for the current capture session
     */
    private fun startCameraRepeating(callBack: CaptureCallback? = null) {
        Log.v(TAG, "startCameraRepeating #$nowTime: ")

        // An empty callback is used when none is given for the API 28 call; the older call
        // receives the parameter unchanged.
        val callback = callBack ?: object : CameraCaptureSession.CaptureCallback() {}

        if (Build.VERSION.SDK_INT >= 28) {
            // build() snapshots captureRequest as it is now, so later changes take effect only
            // through a new repeating request.
            cameraSession.setSingleRepeatingRequest(
                captureRequest.build(),
                cameraExecutor,
                callback
            )
        } else {
            cameraSession.setRepeatingRequest(
                captureRequest.build(),
                callBack,
                cameraHandler
            )

        }

    }

    /**
     * Capture a request for the current capture session
     */
    @Throws(CameraAccessException::class)
    private fun startCameraCapture(callBack: CaptureCallback? = null) {

        // Same callback handling as startCameraRepeating, but it issues one capture instead of a
        // repeating request.
        val callback = callBack ?: object : CameraCaptureSession.CaptureCallback() {}

        if (Build.VERSION.SDK_INT >= 28) {
            cameraSession.captureSingleRequest(
                captureRequest.build(),
                cameraExecutor,
                callback
            )
        } else {
            cameraSession.capture(
                captureRequest.build(),
                callBack,
                cameraHandler
            )
        }

    }

    private fun changeFocus(event: MotionEvent, size: Size, callBack: (() -> Unit)? = null) {

        // Taps that come before a session is running are dropped, since cameraSession would not be
        // set yet.
        if (!isRunning.get()) return

        cameraSession.stopRepeating()

        Log.d(TAG, "changeFocus: size-> w:${size.width} h:${size.height}")
        Log.d(TAG, "changeFocus: event-> x:${event.x} y:${event.y} rawX:${event.rawX} rawY:${event.rawY}")

        // Normalises the touch to 0..1 of the view size; for example, a tap at (540, 480) in a
        // 1080x1920 view gives 0.5 and 0.25.
        val xPointInSurface = event.x / size.width
        val yPointInSurface = event.y / size.height
        Log.d(TAG, "changeFocus: surface-> x:$xPointInSurface y:$yPointInSurface")

        val sensorArea = cameraConfig.getLensArea()
        Log.d(TAG, "changeFocus: sensorArea: $sensorArea")

        var x: Int
        var y: Int

        // The view's vertical axis maps to the sensor's width and its horizontal axis to the
        // sensor's height, and the front lens also mirrors. With a 4000x3000 area and the tap
        // above, the back lens gives x = 4000*0.75 = 3000 and y = 3000*0.5 = 1500.
        when (cameraConfig.lensFacing) {
            LensFacing.FRONT -> {
                x = (sensorArea.width() * (1.0f - yPointInSurface)).toInt()
                y = (sensorArea.height() * (1.0f - xPointInSurface)).toInt()
            }

            LensFacing.BACK -> {
                x = (sensorArea.width() * (1.0f - yPointInSurface)).toInt()
                y = (sensorArea.height() * xPointInSurface).toInt()
            }
        }

        Log.d(TAG, "changeFocus: sensor-> x:$x y:$y")

        // The rectangle spans 150 sensor units on each side of the point, and its top-left corner
        // is clamped at zero, so the example becomes x 2850, y 1350 with a size of 300x300.
        val halfTouchWidth = 150
        val halfTouchHeight = 150
        x = (x - halfTouchWidth).coerceAtLeast(0)
        y = (y - halfTouchHeight).coerceAtLeast(0)


        Log.d(TAG, "changeFocus: metering-> x:$x y:$y")

        val width = 2*halfTouchWidth
        val height = 2*halfTouchHeight
        Log.d(TAG, "changeFocus: metering-> w:$width h:$height")

        val focusMeteringSpot1 = MeteringRectangle(x, y, width, height, MeteringRectangle.METERING_WEIGHT_MAX - 1)
        startFocusToRect(focusMeteringSpot1, callBack)

    }

    /**
     * The first capture cancels any running trigger with AF off, and the second sets the regions
     * and starts AF in AUTO mode. On completion the trigger is cleared and repeating resumes,
     * still in AUTO with these regions, so focus holds on the tapped area.
     */
    @Throws(CameraAccessException::class)
    private fun startFocusToRect(meteringRect: MeteringRectangle, callBack: (() -> Unit)? = null) {

        val afTouchCompleteCallback: CaptureCallback = object : CameraCaptureSession.CaptureCallback() {

            override fun onCaptureCompleted(
                session: CameraCaptureSession, request: CaptureRequest,
                result: TotalCaptureResult
            ) {
                // Clear the trigger and resume the preview
                captureRequest.set(
                    CaptureRequest.CONTROL_AF_TRIGGER,
                    null
                )
                startCameraRepeating()

                // Runs on the capture callback thread, after the repeating request has been
                // restored.
                callBack?.invoke()
            }

        }

        cameraSession.stopRepeating()

        //1、设置触发聚焦
        captureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
        captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
        startCameraCapture()

        //2、设置选择的感光区域
        if (cameraConfig.isSupportsExposure) {
            captureRequest.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf<MeteringRectangle?>(meteringRect))
        }
        captureRequest.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf<MeteringRectangle?>(meteringRect))
        captureRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        captureRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        captureRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
        startCameraCapture(afTouchCompleteCallback)


    }

    /**
     * Closes the device and opens it again, and the device callback then rebuilds the session and
     * request from scratch.
     */
    private fun restartCamera() {
        Log.v(TAG, "restartCamera #$nowTime: ")
        stopCamera()
        openCamera()
    }

    /**
     * Reached from the executor and from the device and session failure callbacks. It leaves
     * cameraSession and outputTexture alone and clears both flags, so startCamera can run again.
     */
    private fun stopCamera() {
        Log.v(TAG, "stopCamera #$nowTime: isRunning:${isRunning.get()}")
        if (::cameraDevice.isInitialized) {
            cameraDevice.close()
        }
        outputSurface?.release()
        outputSurface = null

        isRunning.set(false)
        isStarting.set(false)
    }

    fun release() {
        Log.v(TAG, "release")

        // Set at once, ahead of the queued teardown, so opens and session builds that are queued
        // or in flight return early.
        isReleased.set(true)

        // A second release finds the executor already shut down and returns.
        if (executor.isShutdown) return


        executor.execute {

            cameraMuxer?.release()
            cameraMuxer = null

            stopCamera()
            // Never set when the camera view stayed hidden, e.g. after the permissions were refused.
            if (::outputTexture.isInitialized) outputTexture.release()

            // Only the callback pool used on this API level is stopped.
            if (Build.VERSION.SDK_INT >= 28) {
                cameraExecutor.shutdownNow()
            } else {
                // cameraThread is only used below API 28.
                cameraThread.quitSafely()
            }
            // Called from inside the teardown task; any tasks already queued behind it still run.
            executor.shutdown()

        }
    }


    /**
     * Started here so that its looper exists when cameraHandler first wraps it.
     */
    private fun createCameraHandler(): HandlerThread {
        return HandlerThread("CameraPreviewThread").apply { start() }
    }


}
