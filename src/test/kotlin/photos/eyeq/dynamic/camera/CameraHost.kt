package photos.eyeq.dynamic.camera

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Size
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/*
 * Plays the camera's hosts that Robolectric leaves out: the device's cameras, its AVC encoder list,
 * the MediaStore provider, and the GL thread's surface and frames.
 */

/** Gives ShadowCameraManager a back camera "0" and a front camera "1" with these output sizes. */
fun addCameras(context: Context, sizes: List<Size> = listOf(Size(1920, 1080), Size(1440, 1080), Size(1280, 720), Size(640, 480))) {
    val manager = context.getSystemService(CameraManager::class.java)
    listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT).forEach { (id, facing) ->
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val map = StreamConfigurationMapBuilder.newBuilder().apply { sizes.forEach { addOutputSize(it) } }.build()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1)
            set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
        }
        shadowOf(manager).addCamera(id, characteristics)
    }
}

/** Lists an H.264 encoder with Surface input (level 4.2) in MediaCodecList, as EncoderUtils looks for. */
fun addAvcEncoder() {
    val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC) }
    val level = MediaCodecInfo.CodecProfileLevel().apply {
        profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
        this.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42
    }
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
        .setMediaFormat(format).setIsEncoder(true).setProfileLevels(arrayOf(level))
        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)).build()
    ShadowMediaCodecList.addCodec(
        MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true).setCapabilities(capabilities).build()
    )
}

/** MediaStore as a provider: rows kept in memory, each item's bytes in a file. */
class MediaStoreHost : ContentProvider() {
    val rows = LinkedHashMap<Uri, ContentValues>()

    fun file(uri: Uri) = File(context!!.cacheDir, "media" + uri.path!!.replace('/', '_'))

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, rows.size + 1L).also { rows[it] = ContentValues(values) }
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        rows[uri]?.putAll(values ?: return 0) ?: return 0
        return 1
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun getType(uri: Uri): String? = rows[uri]?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    companion object {
        fun install(): MediaStoreHost = Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
    }
}

/**
 * GLES20 as Robolectric plays it, with the limits a device reports (4096 for texture and
 * renderbuffer sizes), and a read-back that gives a camera frame: left half white, right half
 * black, fully opaque.
 */
@Implements(GLES20::class)
class FrameGLES20 : ShadowGLES20() {
    companion object {
        @JvmStatic
        @Implementation
        fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
            params[offset] = when (pname) {
                GLES20.GL_MAX_TEXTURE_SIZE, GLES20.GL_MAX_RENDERBUFFER_SIZE -> 4096
                else -> 0
            }
        }

        @JvmStatic
        @Implementation
        fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
            val bytes = pixels as ByteBuffer
            for (row in 0 until height) for (col in 0 until width) {
                val v = if (col < width / 2) 255.toByte() else 0
                val i = (row * width + col) * 4
                if (i + 3 < bytes.capacity()) {
                    bytes.put(i, v); bytes.put(i + 1, v); bytes.put(i + 2, v); bytes.put(i + 3, 255.toByte())
                }
            }
        }
    }
}

/**
 * Runs [block] with the preview's renderer on its GL thread, in order after the events already
 * queued there (Robolectric makes no surface, so the thread only runs queued events), and waits.
 */
fun onGlThread(preview: GLSurfaceView, block: (GLSurfaceView.Renderer) -> Unit) {
    val renderer = ReflectionHelpers.getField<GLSurfaceView.Renderer>(preview, "mRenderer")
    val done = CountDownLatch(1)
    var failure: Throwable? = null
    preview.queueEvent {
        try { block(renderer) } catch (e: Throwable) { failure = e } finally { done.countDown() }
    }
    check(done.await(20, TimeUnit.SECONDS)) { "GL thread did not run" }
    failure?.let { throw it }
}

/** What the GL surface does when it is made: surface created, then its size. */
fun makeSurface(preview: GLSurfaceView, width: Int = preview.width, height: Int = preview.height) =
    onGlThread(preview) {
        it.onSurfaceCreated(null, null)
        it.onSurfaceChanged(null, width, height)
    }
