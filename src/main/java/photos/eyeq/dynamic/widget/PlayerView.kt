/*
 * Plays ExoPlayer video through PlayerRenderer on an OpenGL ES 3 surface drawn only on request,
 * and sizes itself to the video's aspect ratio. When the player reports a size, the view stores
 * the aspect, picks a scale type unless one was set explicitly, flags the renderer on the GL
 * thread and requests layout; onMeasure then trims one measured side. Parameter changes and the
 * delayed redraws after the ready and ended states go through queueEvent.
 */
package photos.eyeq.dynamic.widget

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.model.DynamicOutputs
import photos.eyeq.dynamic.player.PlayerRenderer
import photos.eyeq.dynamic.player.PlayerScaleType

class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs), Player.Listener {

    /**
     * Although lazy, it is built during init by setRenderer, and it keeps a reference to this
     * view.
     */
    private val renderer by lazy { PlayerRenderer(this) }

    private var player: ExoPlayer? = null
    /**
     * 1.0 also marks the aspect as unset, so onMeasure leaves the size untouched for any video
     * whose adjusted aspect is exactly 1.
     */
    private var videoAspect = DEFAULT_ASPECT
    private var scaleType = PlayerScaleType.RESIZE_FIT_HEIGHT
    /**
     * Cleared permanently by setPlayerScaleType, so later size changes no longer choose a scale
     * type.
     */
    private var useAuto = true

    init {
        setEGLContextClientVersion(3)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    fun setExoPlayer(exoPlayer: ExoPlayer) {
        // The new player gets this view as its listener, which drives onVideoSizeChanged and
        // onPlaybackStateChanged.
        player?.release()
        player = exoPlayer
        exoPlayer?.addListener(this)
        renderer.setExoPlayer(exoPlayer)
    }

    /**
     * With render false the params are only stored, so they show on the next frame requested for
     * another reason.
     */
    fun setDynamicParams(outputs: DynamicOutputs?, render: Boolean) {
        queueEvent {
            renderer.setDynamicParams(outputs)
            if (render) {
                requestRender()
            }
        }
    }

    fun setDynamicListener(listener: DynamicListener) {
        renderer.setDynamicListener(listener)
    }

    fun setPlayerScaleType(scaleType: PlayerScaleType) {
        useAuto = false
        this.scaleType = scaleType
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        if (videoAspect == DEFAULT_ASPECT) {
            return
        }

        var viewWidth = measuredWidth
        var viewHeight = measuredHeight

        // For example, FIT_WIDTH with a measured width of 1080 and an aspect of 16/9 gives a
        // height of 607, and FIT_HEIGHT with a height of 1920 and an aspect of 9/16 gives a width
        // of 1080. RESIZE_NONE keeps both measured sides.
        when (scaleType) {
            PlayerScaleType.RESIZE_FIT_WIDTH -> {
                viewHeight = (measuredWidth / videoAspect).toInt()
            }
            PlayerScaleType.RESIZE_FIT_HEIGHT -> {
                viewWidth = (measuredHeight * videoAspect).toInt()
            }
            else -> {
                // NOOP
            }
        }

        Log.i(
            "PlayerView",
            "onMeasure: measured:${measuredWidth} x ${measuredHeight}" +
                " view: $viewWidth x $viewHeight videoAspect:$videoAspect"
        )

        setMeasuredDimension(viewWidth, viewHeight)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        val vWidth = videoSize.width.toFloat()
        val vHeight = videoSize.height.toFloat()

        // Scales by pixelWidthHeightRatio for non-square pixels: 1440x1080 with a ratio of 4/3
        // gives 1.333 * 1.333, about 1.78. A zero width or height falls back to the 1.0 marker.
        videoAspect = if (vWidth > 0f && vHeight > 0f) vWidth / vHeight * videoSize.pixelWidthHeightRatio else DEFAULT_ASPECT
        if (useAuto) {
            // The automatic choice compares raw dimensions, not the adjusted aspect.
            scaleType = when {
                vWidth > vHeight -> {
                    PlayerScaleType.RESIZE_FIT_WIDTH
                }
                vHeight > vWidth -> {
                    PlayerScaleType.RESIZE_FIT_HEIGHT
                }
                else -> {
                    PlayerScaleType.RESIZE_NONE
                }
            }
        }

        queueEvent {
            renderer.isVideoSizeReady = true
        }

        Log.i("PlayerView", "onVideoSizeChanged: video:$vWidth x $vHeight videoAspect:$videoAspect")

        requestLayout()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            Log.d("PlayerView", "onPlaybackStateChanged: Player.STATE_READY")
            // Redraws 300 ms after ready and 200 ms after ended; the delay runs on the UI thread
            // and the redraw is then queued to the GL thread.
            postDelayed({
                queueEvent {
                    requestRender()
                }
            }, 300)
        }
        if (playbackState == Player.STATE_ENDED) {
            postDelayed({
                queueEvent {
                    requestRender()
                }
            }, 200)
        }
    }

    /**
     * Releases only the renderer; the ExoPlayer is released only when it is replaced in
     * setExoPlayer.
     */
    fun release() {
        renderer.release()
    }

    companion object {

        private const val DEFAULT_ASPECT = 1.0f

    }
}
