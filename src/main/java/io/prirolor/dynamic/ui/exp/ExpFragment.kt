/*
 * Loads the media item named by the navigation arguments as a bitmap on the IO dispatcher. It
 * copies the bitmap's pixels into direct native-order byte buffers, then copies them back into a
 * new ARGB_8888 bitmap, logging buffer sizes and positions along the way. Helper methods report
 * the system's available memory and this runtime's heap use as megabyte strings.
 */
package io.prirolor.dynamic.ui.exp

import android.app.ActivityManager
import android.content.Context.ACTIVITY_SERVICE
import android.graphics.Bitmap
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.navigation.fragment.navArgs
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.databinding.FragmentExpBinding
import io.prirolor.dynamic.ktx.loadBitmap
import io.prirolor.dynamic.model.ItemMedia
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.withContext

private const val TAG = "ExpFragment"

class ExpFragment : BaseFragment<FragmentExpBinding>() {

    private val safeArgs: ExpFragmentArgs by navArgs()

    /**
     * Lazy, so the navigation arguments are only read on first access, once the fragment's
     * arguments are attached.
     */
    internal val item: ItemMedia by lazy { safeArgs.item }

    /**
     * Capacity in bytes of the large buffer. A bitmap whose pixel bytes exceed 64,000,000 makes
     * copyPixelsToBuffer throw.
     */
    private val bufferSize = 64_000_000

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentExpBinding.inflate(inflater, container, false)

    override fun setupViews() {
    }

    /**
     * Returns early, before any buffer is allocated, when loadBitmap yields null.
     */
    private suspend fun executeExp() = withContext(ioDispatcher) {
        val sourceImageBitmap = withContext(ioDispatcher) {
            requireContext().loadBitmap(
                item.uri
            )
        } ?: return@withContext

        // Sized to the bitmap's allocation, so the first copy can fill it.
        val buffer = createBuffer(sourceImageBitmap.allocationByteCount)
        val maxBuffer = createBuffer(bufferSize)
        // Same size as the source at 4 bytes per pixel, e.g. 1000x800 takes 3,200,000 bytes.
        val modifyBitmap = Bitmap.createBitmap(
            /* width = */ sourceImageBitmap.width,
            /* height = */ sourceImageBitmap.height,
            /* config = */ Bitmap.Config.ARGB_8888,
        )

        Log.d(TAG, "executeExp: buffer    size : ${buffer.capacity()} position:${buffer.position()}")
        Log.d(TAG, "executeExp: maxBuffer size : ${maxBuffer.capacity()} position:${maxBuffer.position()}")
        Log.d(TAG, "executeExp: modBitmap size : ${modifyBitmap.allocationByteCount}")

        // Each copy advances the target buffer's position by the bytes written, which the
        // following logs show.
        sourceImageBitmap.copyPixelsToBuffer(buffer)
        sourceImageBitmap.copyPixelsToBuffer(maxBuffer)

        Log.d(TAG, "executeExp: buffer    position: ${buffer.position()} of ${buffer.capacity()}")
        Log.d(TAG, "executeExp: maxBuffer position: ${maxBuffer.position()} of ${maxBuffer.capacity()}")

        buffer.rewind()
        // limit the large buffer to the copied pixel data before reading it back
        maxBuffer.flip()

        // Reads from the current position and needs at least the bitmap's byte count remaining;
        // after flip that is the 3,200,000 bytes copied in for a 1000x800 source.
        modifyBitmap.copyPixelsFromBuffer(maxBuffer)
    }

    private fun getAvailableMemory(): String {
        val am = requireContext().getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val mi: ActivityManager.MemoryInfo = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        // availMem is free memory for the whole system, not only for this process.
        return bytesToMegabytes(mi.availMem)
    }

    private fun getUsedMemory(): String {
        val rt: Runtime = Runtime.getRuntime()
        // Heap bytes in use are the heap already claimed minus its unused part.
        val used = rt.totalMemory() - rt.freeMemory()
        return bytesToMegabytes(used)
    }

    /**
     * Divides by 1,048,576, so 5,242,880 bytes gives "5.00 Mb". The default locale may print a
     * comma as the decimal separator.
     */
    private fun bytesToMegabytes(bytes: Long) = "%.2f Mb".format(bytes.toDouble() / 0x10_0000)

    /**
     * Native byte order matches the raw pixel memory that copyPixelsToBuffer writes.
     */
    private fun createBuffer(size: Int): ByteBuffer {
        return ByteBuffer
            .allocateDirect(size)
            .order(ByteOrder.nativeOrder())
    }

}
