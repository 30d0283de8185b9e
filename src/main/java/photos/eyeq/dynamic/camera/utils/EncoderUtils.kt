/*
 * Queries the platform codec list for H.264 (AVC) video encoders and reports how each one handles
 * a requested format and frame size, or the largest frame size any of them accepts. Both methods
 * scan every codec and skip decoders, encoders without the AVC type, and encoders that cannot take
 * input from a Surface. The per-encoder results are returned as EncoderInfo records.
 * getEncoderMaxSize throws when no suitable encoder exists. Neither method keeps state between
 * calls.
 */
package photos.eyeq.dynamic.camera.utils

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import java.util.Locale

object EncoderUtils {

    private const val MIME_TYPE_VIDEO = MediaFormat.MIMETYPE_VIDEO_AVC
    /**
     * Rate used only for the combined size-and-rate check, not for the reported maximum.
     */
    private const val FRAME_RATE = 30.0

    /**
     * The list holds one entry per AVC encoder that accepts Surface input; the format, size and
     * rate flags may still be false, so callers filter with EncoderInfo.isUnsupported.
     */
    fun getSupportedEncoders(format: MediaFormat, size: Size): List<EncoderInfo> {
        try {
            // The priority is raised only for the length of the codec scan, and a refused change
            // is logged rather than thrown.
            Thread.currentThread().priority = Thread.MAX_PRIORITY
        } catch (e: Exception) {
            Log.e("VideoEncoder", "checkVideoCodec  Thread.MAX_PRIORITY Exception:", e)
        }
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS)
        val list = mutableListOf<EncoderInfo>()
        for (codecInfo in codecList.codecInfos) {
            // The run block lets return@run act as a continue for the current codec.
            run {
                if (!codecInfo.isEncoder) return@run
                if (codecInfo.supportedTypes.contains(MIME_TYPE_VIDEO)) {
                    val capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO)
                    val videoCapabilities = capabilities.videoCapabilities
                    val colorFormats = capabilities.colorFormats
                    val supportedColor =
                        colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    val supportedFormat = capabilities.isFormatSupported(format)
                    val supportedSize =
                        videoCapabilities.isSizeSupported(size.width, size.height)
                    val supportedSizeRate = videoCapabilities.areSizeAndRateSupported(
                        size.width,
                        size.height,
                        FRAME_RATE
                    )

                    // Stays 0.0 when the size is unsupported, so such entries report "0.00".
                    var maxFps = 0.0
                    if (supportedSize) {
                        val supportedFrameRatesRange = videoCapabilities.getSupportedFrameRatesFor(
                            size.width,
                            size.height
                        )
                        // Only the upper bound of the range is kept; for example, an upper bound
                        // of 60 becomes "60.00" after formatting below.
                        maxFps = supportedFrameRatesRange.upper.toDouble()
                    }
                    if (supportedColor) {
                        list.add(
                            EncoderInfo(
                                codecInfo.name,
                                supportedColor,
                                supportedFormat,
                                supportedSize,
                                supportedSizeRate,
                                String.format(Locale.ENGLISH, "%.2f", maxFps)
                            )
                        )
                    }
                }
            }
        }
        try {
            // This sets normal priority rather than the value the thread had before the call.
            Thread.currentThread().priority = Thread.NORM_PRIORITY
        } catch (e: Exception) {
            Log.e("VideoEncoder", "checkVideoCodec Thread.NORM_PRIORITY Exception:", e)
        }
        return list

    }

    /**
     * Returns the largest width and height upper bounds among Surface-capable AVC encoders, or
     * throws IllegalStateException if there are none.
     */
    fun getEncoderMaxSize(): Size {
        val codecInfoArray = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos

        var maxWidth = 0
        var maxHeight = 0

        for (codecInfo in codecInfoArray) {
            run {

                if (!codecInfo.isEncoder || !codecInfo.supportedTypes.contains(MIME_TYPE_VIDEO)) return@run
                val capabilities = codecInfo.getCapabilitiesForType(MIME_TYPE_VIDEO)
                val colorFormats = capabilities.colorFormats
                if (!colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) return@run
                val height = capabilities.videoCapabilities.supportedHeights.upper
                val width = capabilities.videoCapabilities.supportedWidths.upper
                // Both dimensions must be strictly larger to replace the current pair. For
                // example, after 1920x1088, a codec offering 4096x2160 replaces it, but one
                // offering 4096x1080 is skipped. Width and height come from independent ranges, so
                // the pair is not checked as a supported combination.
                if (width > maxWidth && height > maxHeight) {
                    maxWidth = width
                    maxHeight = height
                }
            }
        }
        check(maxWidth > 0 && maxHeight > 0) {
            "NO media codec found for $MIME_TYPE_VIDEO"
        }
        return Size(maxWidth, maxHeight)
    }
}
