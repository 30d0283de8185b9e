/*
 * Turns Glide bitmap requests into suspending calls. Each loader builds a request from a path, Uri
 * or resource id and passes it to await, which submits it and resumes the coroutine from Glide's
 * listener. Most loaders turn off disk and memory caching, so each call decodes again. Failures
 * differ by variant: fetchBitmap wraps them in BitmapResult, the Uri and path loadBitmap variants
 * return null, and loadBitmap(resId) throws. The limit variant also caps the decoded pixel count
 * with a custom DownsampleStrategy.
 */
package io.prirolor.dynamic.ktx

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.model.result.BitmapResult
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.sqrt

private const val TAG = "GlideKtx"

/**
 * dontAnimate and dontTransform are applied after the caller's options, so any transformation set
 * earlier is dropped; submit returns a FutureTarget for the background load.
 */
suspend fun RequestBuilder<Bitmap>.await(): Bitmap = suspendCancellableCoroutine { continuation ->
    val futureTarget = dontAnimate().dontTransform().listener(object : RequestListener<Bitmap> {
        override fun onLoadFailed(
            error: GlideException?,
            model: Any?,
            target: Target<Bitmap?>,
            isFirstResource: Boolean
        ): Boolean {
            // Glide may pass a null GlideException, so a generic exception takes its place and the
            // coroutine still fails instead of waiting forever.
            val exception = error ?: RuntimeException("Failed to load image unknown error")
            continuation.resumeWithException(exception)
            // Returning true marks the event as handled, so Glide does not also notify the target;
            // onResourceReady does the same.
            return true
        }

        override fun onResourceReady(
            resource: Bitmap,
            model: Any,
            target: Target<Bitmap?>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            Log.d(TAG, "onResourceReady: ${resource.width}x${resource.height}")
            continuation.resume(resource)
            return true
        }
    }).submit()
    // Cancelling the coroutine cancels the Glide request and may interrupt it, so no decode goes
    // on for a caller that has left.
    continuation.invokeOnCancellation { futureTarget.cancel(true) }
}

suspend fun Context.fetchBitmap(path: String): BitmapResult<Bitmap> = try {
    val bitmap = Glide.with(this)
        .asBitmap()
        .load(path)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .await()
    BitmapResult.success(bitmap)
} catch (e: Exception) {
    BitmapResult.error(e.message, ex = e)
}

suspend fun Context.fetchBitmap(uri: Uri): BitmapResult<Bitmap> = try {
    val bitmap = Glide.with(this)
        .asBitmap()
        .load(uri)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .await()
    BitmapResult.success(bitmap)
} catch (e: Exception) {
    BitmapResult.error(e.message, ex = e)
}

/**
 * Unlike the other loaders, this keeps Glide's default caching and catches nothing, so load
 * failures reach the caller as exceptions.
 */
suspend fun Context.loadBitmap(resId: Int) = Glide.with(this)
    .asBitmap()
    .load(resId)
    .await()

suspend fun Context.loadBitmap(uri: Uri): Bitmap? = try {
    val bitmap: Bitmap? = Glide.with(this)
        .asBitmap()
        .load(uri)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true)
        .await()
    bitmap
} catch (e: Exception) {
    null
}

/**
 * limit is a maximum in millions of pixels; images at or below it decode at full size.
 */
suspend fun Context.loadBitmap(uri: Uri, limit: Float): Bitmap? {
    Log.d(TAG, "loadBitmap: limit:$limit")
    return try {
        Glide.with(this)
            .asBitmap()
            .load(uri)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .downsample(object : DownsampleStrategy() {
                override fun getScaleFactor(
                    sourceWidth: Int,
                    sourceHeight: Int,
                    requestedWidth: Int,
                    requestedHeight: Int
                ): Float {
                    // Example: limit 2 with a 4000x3000 source gives 12,000,000 pixels against
                    // 2,000,000. widthPixels is about 2,666,666, so sqrt gives 1633 and 1633/4000
                    // ≈ 0.408. heightPixels is 1,500,000, so 1224.7/3000 ≈ 0.408. The output is
                    // about 1633x1225.
                    val limitSize = limit * 1_000_000
                    val sourceSize = sourceWidth * sourceHeight
                    Log.d(TAG, "getScaleFactor: source: $sourceWidth x $sourceHeight")
                    Log.d(TAG, "getScaleFactor: limitSize: $limitSize")
                    Log.d(TAG, "getScaleFactor: sourceSize: $sourceSize")
                    val scaleFactor: Float
                    if (sourceSize > limitSize) {
                        // Each axis gets the length that keeps the aspect ratio while width times
                        // height equals limitSize. Both factors equal sqrt(limitSize / sourceSize)
                        // up to rounding, and max takes the larger; the requested size plays no
                        // part.
                        val widthRatio = sourceWidth.toFloat() / sourceHeight.toFloat()
                        val heightRatio = sourceHeight.toFloat() / sourceWidth.toFloat()

                        val widthPixels = (limitSize * widthRatio).toLong()
                        val heightPixels = (limitSize * heightRatio).toLong()

                        val widthMax = sqrt(widthPixels.toDouble())
                        val heightMax = sqrt(heightPixels.toDouble())

                        val widthScaleFactor = (widthMax / sourceWidth).toFloat()
                        val heightScaleFactor = (heightMax / sourceHeight).toFloat()

                        scaleFactor = max(widthScaleFactor, heightScaleFactor)
                        Log.d(TAG, "getScaleFactor: widthRatio:$widthRatio heightRatio:$heightRatio")
                        Log.d(TAG, "getScaleFactor: widthPixels:$widthPixels heightPixels:$heightPixels")
                        Log.d(TAG, "getScaleFactor: widthMax:$widthMax heightMax:$heightMax")
                        Log.d(TAG, "getScaleFactor: widthScale:$widthScaleFactor heightScale:$heightScaleFactor")
                        Log.d(TAG, "getScaleFactor: scaleFactor: $scaleFactor")

                    } else {
                        scaleFactor = 1f
                    }
                    Log.i(TAG, "getScaleFactor: result: $scaleFactor")
                    return scaleFactor
                }

                override fun getSampleSizeRounding(
                    sourceWidth: Int,
                    sourceHeight: Int,
                    requestedWidth: Int,
                    requestedHeight: Int
                ): SampleSizeRounding {
                    Log.d(TAG, "getSampleSizeRounding: source: ${sourceWidth}x${sourceHeight} requested: ${requestedWidth}x${requestedHeight}")
                    // QUALITY makes Glide round its sample size toward a larger intermediate
                    // image, so decoding does not shrink below the computed scale.
                    return SampleSizeRounding.QUALITY
                }
            })
            .await()
    } catch (e: Exception) {
        null
    }
}

/**
 * Runs on ioDispatcher. Inside the lambda, this is the coroutine scope, so the Context is named as
 * this@loadBitmap.
 */
suspend fun Context.loadBitmap(path: String): Bitmap? = withContext(ioDispatcher) {
    try {
        Glide.with(this@loadBitmap)
            .asBitmap()
            .load(path)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)
            .await()
    } catch (e: Exception) {
        null
    }
}
