package photos.eyeq.dynamic.utils

import android.app.ActivityManager
import android.content.Context
import android.util.Log
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

internal class EyeQUtils(private val context: Context) {

    /**
     * Maps an asset into memory. openFd only works for assets stored uncompressed in the APK.
     */
    fun loadModelFile(fileName: String): MappedByteBuffer {
        val fileDescriptor = context.assets.openFd(fileName)
        val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // The mapping stays valid after the channel and descriptor are closed.
        val buffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        try {
            fileChannel.close()
            inputStream.close()
            fileDescriptor.close()
        } catch (e: Exception) {
            Log.e("EyeQUtils", "loadModelFile Exception:", e)
        }
        return buffer
    }

    /**
     * The GPU delegate runs on OpenGL ES 3.1 compute shaders, so the device must offer ES 3.1.
     */
    fun isDelegateSupported(): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager.deviceConfigurationInfo.reqGlEsVersion >= GLES_3_1
    }

    companion object {
        private const val GLES_3_1 = 0x30001
    }
}
