/*
 * Picks camera settings once per device from CameraManager. For the first front and the first back
 * camera it records the id, the active sensor area and the largest preview and encoder sizes for
 * 16:9 and 4:3. init scans every camera, setParams stores ids and focus/exposure support, and
 * matchSize fills the size fields. check then throws unless all of them are set. Afterwards
 * lensFacing and aspectRatio only select which stored value cameraId, cameraSize, getCodecSize and
 * getLensArea return, so those must not be read before init succeeds.
 */
package photos.eyeq.dynamic.camera

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.util.Log
import android.util.Size
import java.util.concurrent.atomic.AtomicBoolean
import photos.eyeq.dynamic.camera.utils.EncoderUtils
import photos.eyeq.dynamic.ktx.capacity
import photos.eyeq.dynamic.ktx.aspect
import photos.eyeq.dynamic.ktx.ration
import photos.eyeq.dynamic.ktx.isValid
import photos.eyeq.dynamic.ktx.swap
import photos.eyeq.dynamic.model.ScreenRotation

class CameraConfig {


    /**
     * Computed once, on its first read inside matchSize, from the limit EncoderUtils reports,
     * passed through swap(). Each candidate size is tested against it with isValid to decide
     * whether it also enters a codec list.
     */
    private val codecMaxSize: Size by lazy { EncoderUtils.getEncoderMaxSize().swap() }

    /**
     * Written only by matchSize. Reading any lateinit field here before init fills it throws
     * UninitializedPropertyAccessException, which is why isVarsInitialized tests each one with
     * isInitialized.
     */
    private lateinit var front16x9: Size
    private lateinit var front4x3: Size
    private lateinit var back16x9: Size
    private lateinit var back4x3: Size

    private lateinit var frontCodec16x9: Size
    private lateinit var frontCodec4x3: Size
    private lateinit var backCodec16x9: Size
    private lateinit var backCodec4x3: Size

    private lateinit var frontId: String

    private lateinit var backId: String

    /**
     * Active sensor array rectangle of each chosen camera, as reported by
     * SENSOR_INFO_ACTIVE_ARRAY_SIZE, returned by getLensArea.
     */
    private lateinit var frontArea: Rect

    private lateinit var backArea: Rect

    /**
     * Filled only from the back camera's AF and AE max region counts, so these flags say nothing
     * about the front camera.
     */
    var isSupportsFocus = false
        private set
    var isSupportsExposure = false
        private set

    private var screenRotation: ScreenRotation = ScreenRotation.ROTATION_0
    /**
     * Changing this recomputes nothing; it only switches which stored fields the getters below
     * return.
     */
    var lensFacing:LensFacing = LensFacing.BACK
        set(value) {
            field = value
            Log.v("CameraConfig", "setLensFacing: $value")
        }

    /**
     * Starts at 4:3 and changes only through setAspectRatio.
     */
    var aspectRatio:AspectRatio  = AspectRatio.ASP_4x3
        private set

    var isConfigured = AtomicBoolean(false)
    val cameraId: String get() = when (lensFacing) {
        LensFacing.FRONT -> frontId
        LensFacing.BACK -> backId
    }
    val cameraSize: Size get() = when (lensFacing) {
        LensFacing.FRONT -> when (aspectRatio) {
            AspectRatio.ASP_16x9 -> front16x9
            AspectRatio.ASP_4x3 -> front4x3
        }

        LensFacing.BACK -> when (aspectRatio) {
            AspectRatio.ASP_16x9 -> back16x9
            AspectRatio.ASP_4x3 -> back4x3
        }
    }
    /**
     * Can be smaller than cameraSize. If the largest 16:9 preview size fails isValid against
     * codecMaxSize, a smaller 16:9 size that passes is stored here instead.
     */
    fun getCodecSize(): Size = when (lensFacing) {
        LensFacing.FRONT -> when (aspectRatio) {
            AspectRatio.ASP_16x9 -> frontCodec16x9
            AspectRatio.ASP_4x3 -> frontCodec4x3
        }

        LensFacing.BACK -> when (aspectRatio) {
            AspectRatio.ASP_16x9 -> backCodec16x9
            AspectRatio.ASP_4x3 -> backCodec4x3
        }
    }
    fun getLensArea(): Rect = when (lensFacing) {
        LensFacing.FRONT -> frontArea
        LensFacing.BACK -> backArea
    }
    val rotation: ScreenRotation get() = screenRotation

    var minFps = 20


    val isInitialized:Boolean
        get() = isVarsInitialized()


    /**
     * Returns false without rescanning when every field is already set. Otherwise it either
     * returns true or throws. check raises IllegalStateException when, for example, the device
     * reports no front camera, and matchSize throws when a camera has no usable size.
     */
    fun init(cameraManager: CameraManager): Boolean {

        if (isInitialized) return false

        cameraManager.cameraIdList.forEach { id ->

            val characteristics = cameraManager.getCameraCharacteristics(id)

            val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
            val orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)
            val area = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val focus = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF)
            val exposure = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE)

            // Cameras missing any of these four entries are skipped. orientation must be present
            // but is not used further, and facings other than front and back are ignored below.
            if (facing != null && orientation != null && area != null && map != null) {

                // Only sizes offered for SurfaceTexture output are considered.
                val sizeList = map.getOutputSizes(SurfaceTexture::class.java).toList()

                if (facing == LensFacing.FRONT.id) {
                    setParams(LensFacing.FRONT, id, area, sizeList,focus, exposure)
                } else if (facing == LensFacing.BACK.id) {
                    setParams(LensFacing.BACK, id, area, sizeList,focus, exposure)
                }
            }
        }

        check()

        Log.v("CameraConfig", "init: ")
        return true
    }

    private fun setParams(facing:LensFacing,id:String,area: Rect,sizeList:List<Size>,focus: Int?, exposure:Int?) {

        when(facing) {
            LensFacing.FRONT ->{
                // The isInitialized guard keeps the first camera of each facing in cameraIdList
                // order and ignores later ones.
                if(!this::frontId.isInitialized) {
                    frontId = id
                    frontArea = area
                    matchSize(facing,sizeList)
                }
            }
            LensFacing.BACK ->{
                if(!this::backId.isInitialized) {
                    backId = id
                    backArea = area
                    // A missing key and a count of 0 both mean unsupported; 1 or more means at
                    // least one region can be set.
                    isSupportsFocus = focus?.let { it >= 1 } ?: false
                    isSupportsExposure = exposure?.let { it >= 1 } ?: false

                    matchSize(facing,sizeList)
                }
            }
        }
    }

    /**
     * Maps width x height to an AspectRatio through the aspect extension. Returns true only when
     * that changes the current value, so callers can skip reconfiguring when it does not. The log
     * shows the ratio before the update.
     */
    fun setAspectRatio(width:Int,height:Int): Boolean {
        Log.v("CameraConfig", "setAspectRatio: $width x $height $aspectRatio")

        var updated = false
        val ratio = Size(width,height).aspect
        if(aspectRatio != ratio) {
            aspectRatio = ratio
            updated = true
        }
        return updated
    }


    // Picks the largest camera and codec sizes per aspect ratio, capped at 1080x1920.
    private fun matchSize(facing: LensFacing, sizeList:List<Size>) {

        val sixteenNineCamera = ArrayList<Size>()
        val fourThreeCamera = ArrayList<Size>()

        val sixteenNineCodec = ArrayList<Size>()
        val fourThreeCodec = ArrayList<Size>()

        // A size is kept only when its capacity() is no more than that of this 1080x1920 bound.
        val max = Size(1080, 1920)

        sizeList.forEach { size ->

            if (size.capacity() <= max.capacity()) {

                val ration = size.ration

                // ration must equal an AspectRatio ratio exactly, and sizes of any other ratio are
                // dropped. Each codec list ends up a subset of its camera list.
                if (ration == AspectRatio.ASP_16x9.ratio) {
                    sixteenNineCamera.add(size)
                    if (size.isValid(codecMaxSize)) {
                        sixteenNineCodec.add(size)
                    }
                } else if (ration == AspectRatio.ASP_4x3.ratio) {
                    fourThreeCamera.add(size)
                    if (size.isValid(codecMaxSize)) {
                        fourThreeCodec.add(size)
                    }
                }
            }
        }

        // Chooses the largest by pixel count. For example, 1920x1080 (2,073,600) beats 1280x720
        // (921,600). On a tie, maxByOrNull keeps the first in the list.
        val size16x9 = sixteenNineCamera.maxByOrNull { it.width * it.height }
        val size4x3 = fourThreeCamera.maxByOrNull { it.width * it.height }

        val codec16x9 = sixteenNineCodec.maxByOrNull { it.width * it.height }
        val codec4x3 = fourThreeCodec.maxByOrNull { it.width * it.height }

        // Any empty list throws IllegalStateException here, before any size field for this facing
        // is written.
        checkNotNull(size16x9)
        checkNotNull(size4x3)
        checkNotNull(codec16x9)
        checkNotNull(codec4x3)

        // Stored sizes go through the same swap() call as codecMaxSize.
        when(facing) {
            LensFacing.FRONT -> {
                front16x9 = size16x9.swap()
                front4x3 = size4x3.swap()
                frontCodec16x9 = codec16x9.swap()
                frontCodec4x3 = codec4x3.swap()
            }
            LensFacing.BACK -> {
                back16x9 = size16x9.swap()
                back4x3 = size4x3.swap()
                backCodec16x9 = codec16x9.swap()
                backCodec4x3 = codec4x3.swap()
            }
        }
    }

    /**
     * Only stored and read back through rotation; no size choice here depends on it.
     */
    fun setScreenRotation(rotation: ScreenRotation) {
        screenRotation = rotation
    }

    /**
     * Runs at the end of init, after every camera has been scanned. The exception message comes
     * from getChekError.
     */
    private fun check() {
        if (!isInitialized) {
            throw IllegalStateException(getChekError().joinToString(", "))
        }
    }
    /**
     * True only when all twelve lateinit fields are set: four camera sizes, four codec sizes, two
     * ids and two areas. isInitialized reads this, so init uses it both for its early return and,
     * through check, for its final test.
     */
    private fun isVarsInitialized() : Boolean {

        val size = ::front16x9.isInitialized &&
                ::front4x3.isInitialized &&
                ::back16x9.isInitialized &&
                ::back4x3.isInitialized

        val codec = ::frontCodec16x9.isInitialized &&
                ::frontCodec4x3.isInitialized &&
                ::backCodec16x9.isInitialized &&
                ::backCodec4x3.isInitialized

        val camera = ::frontId.isInitialized &&
                ::backId.isInitialized

        val area = ::frontArea.isInitialized &&
                ::backArea.isInitialized

        return size && codec && camera && area
    }

    private fun print() {

        Log.v("CameraConfig", "#####FRONT#####")
        Log.d("CameraConfig", "id: $frontId")
        Log.d("CameraConfig", "area: $frontArea")
        Log.d("CameraConfig", "camera 16x9: $front16x9")
        Log.d("CameraConfig", "camera 4x3: $front4x3")
        Log.d("CameraConfig", "codec 16x9: $frontCodec16x9")
        Log.d("CameraConfig", "codec 4x3: $frontCodec4x3")

        Log.v("CameraConfig", "#####BACK#####")
        Log.d("CameraConfig", "id: $backId")
        Log.d("CameraConfig", "area: $backArea")
        Log.d("CameraConfig", "camera 16x9: $back16x9")
        Log.d("CameraConfig", "camera 4x3: $back4x3")
        Log.d("CameraConfig", "codec 16x9: $backCodec16x9")
        Log.d("CameraConfig", "codec 4x3: $backCodec4x3")
        Log.d("CameraConfig", "AF support: $isSupportsFocus")
        Log.d("CameraConfig", "AE support: $isSupportsExposure")
    }

    private fun getChekError(): ArrayList<String> {

        val reasonError = ArrayList<String>()

        // As a when, this stops at the first unset field in the listed order, so the returned list
        // always holds exactly one message.
        when {
            !this::frontId.isInitialized -> {
                reasonError.add("Front camera Id is not initialized")
            }

            !this::frontArea.isInitialized -> {
                reasonError.add("Front camera sensor area is not initialized")
            }

            !this::front16x9.isInitialized -> {
                reasonError.add("Front camera, 16x9 size is not initialized")
            }

            !this::front4x3.isInitialized -> {
                reasonError.add("Front camera, 4x3 size is not initialized")
            }

            !this::frontCodec16x9.isInitialized -> {
                reasonError.add("Front camera, codec 4x3 size is not initialized")
            }

            !this::frontCodec4x3.isInitialized -> {
                reasonError.add("Front camera, codec 4x3 size is not initialized")
            }

            !this::backId.isInitialized -> {
                reasonError.add("Back camera Id is not initialized")
            }

            !this::backArea.isInitialized -> {
                reasonError.add("Back camera sensor area is not initialized")
            }

            !this::back16x9.isInitialized -> {
                reasonError.add("Back camera, 16x9 size is not initialized")
            }

            !this::back4x3.isInitialized -> {
                reasonError.add("Back camera, 4x3 size is not initialized")
            }

            !this::backCodec16x9.isInitialized -> {
                reasonError.add("Back camera, codec 4x3 size is not initialized")
            }

            !this::backCodec4x3.isInitialized -> {
                reasonError.add("Back camera, codec 4x3 size is not initialized")
            }

            else -> reasonError.add("Unknown Error")

        }

        return reasonError
    }

}
