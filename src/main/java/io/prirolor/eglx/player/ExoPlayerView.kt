/*
 * Shows ExoPlayer video on a GLSurfaceView with its own EGL context factory and config chooser,
 * and draws only when a render is requested. The view listens to the player. A video size change
 * updates the aspect ratio and, unless a scale type was set by hand, picks a fit mode, then asks
 * for a new layout. onMeasure then shrinks or grows one measured side to match that ratio. The
 * setters pass parameters, listeners and processors to one renderer instance, while the player
 * callbacks reach that renderer on the GL thread through queueEvent.
 */
package io.prirolor.eglx.player

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log

import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer

import io.prirolor.eglx.egl.config.player.ExoConfigChooser
import io.prirolor.eglx.egl.config.player.ExoContextFactory

class ExoPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs), Player.Listener {

    private var player: ExoPlayer? = null
    /**
     * The lazy is first read in init by setRenderer, so the renderer exists from construction on,
     * and every later .value returns that same instance.
     */
    private val exoRenderer = lazy {
        ExoPlayerRenderer(this)
    }

    /**
     * Width over height times the pixel aspect ratio; while it equals DEFAULT_ASPECT (no size yet,
     * or a square video), onMeasure keeps the size the superclass measured.
     */
    private var videoAspect = DEFAULT_ASPECT
    private var scaleType = ExoScaleType.RESIZE_FIT_HEIGHT
    /**
     * Stays true until setPlayerScaleType is called; after that, onVideoSizeChanged no longer
     * overwrites scaleType.
     */
    private var useAuto = true

    init {
        // GLSurfaceView accepts the context factory and config chooser only before setRenderer,
        // and it accepts a render mode only after it, so these four calls must stay in this order.
        setEGLContextFactory(ExoContextFactory())
        setEGLConfigChooser(ExoConfigChooser())
        setRenderer(exoRenderer.value)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setExoPlayer(exoPlayer: ExoPlayer) {
        // Releases any player set earlier before the new one takes its place.
        player?.release()
        player = exoPlayer

        exoPlayer.addListener(this)
        exoRenderer.value.setExoPlayer(exoPlayer)
    }

    fun setDynamicParams(
        globalMap: FloatArray,
        localMap: FloatArray,
        fusionMap: FloatArray
    ) {
        exoRenderer.value.setDynamicParams(
            globalMap, localMap, fusionMap
        )
    }

    fun setExoFrameListener(listener: ExoFrameListener) {
        exoRenderer.value.setExoFrameListener(listener)
    }

    fun setExoProcessor(processor: ExoProcessor) {
        exoRenderer.value.setExoProcessor(processor)
    }

    fun setPlayerScaleType(scaleType: ExoScaleType) {
        this.useAuto = false
        this.scaleType = scaleType

        // Makes onMeasure run again so the new scale type takes effect.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (videoAspect == DEFAULT_ASPECT) {
            return
        }

        var width = measuredWidth
        var height = measuredHeight
        when (scaleType) {
            // Keeps the width and derives the height, e.g. 1080 wide at aspect 1.778 gives 1080 /
            // 1.778 = 607 high.
            ExoScaleType.RESIZE_FIT_WIDTH ->
                height = (measuredWidth / videoAspect).toInt()
            // Keeps the height and derives the width, e.g. 1920 high at aspect 0.5625 gives 1920 *
            // 0.5625 = 1080 wide.
            ExoScaleType.RESIZE_FIT_HEIGHT ->
                width = (measuredHeight * videoAspect).toInt()
            else -> {
            }
        }

        Log.i("ExoPlayerView", "onMeasure: measured:$measuredWidth x $measuredHeight view: $width x $height videoAspect:$videoAspect")
        setMeasuredDimension(width, height)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val videoWidth = videoSize.width.toFloat()
        val videoHeight = videoSize.height.toFloat()

        // pixelWidthHeightRatio corrects for non-square pixels, e.g. 1920x1080 at ratio 1 gives
        // 1.778.
        videoAspect = videoWidth / videoHeight * videoSize.pixelWidthHeightRatio
        if (useAuto) {
            // Landscape video fits the width, portrait video fits the height, and square video
            // keeps the measured size.
            scaleType = when {
                videoWidth > videoHeight -> ExoScaleType.RESIZE_FIT_WIDTH
                videoHeight > videoWidth -> ExoScaleType.RESIZE_FIT_HEIGHT
                else -> ExoScaleType.RESIZE_NONE
            }
        }

        // Runs on the GL thread, where the renderer does its work.
        queueEvent {
            exoRenderer.value.setVideoSizeReady(true)
        }

        Log.i("ExoPlayerView", "onVideoSizeChanged: video:$videoWidth x $videoHeight videoAspect:$videoAspect")
        requestLayout()
    }

    override fun onPlaybackStateChanged(state: Int) {
        if (state == Player.STATE_ENDED) {
            // After a 300 ms delay, this draws one more frame and tells the renderer that playback
            // ended, both on the GL thread.
            postDelayed({
                queueEvent {
                    requestRender()
                    exoRenderer.value.onEnd()
                }
            }, 300)
        }
    }

    fun setBenchListener(listener: ExoBenchListener) {
        exoRenderer.value.setBenchListener(listener)
    }

    fun release() {
        // The listener is removed before release, so this view gets no further callbacks from the
        // player.
        player?.removeListener(this)
        player?.release()
        player = null
        exoRenderer.value.release()
    }

    companion object {
        private const val DEFAULT_ASPECT = 1f
    }
}
