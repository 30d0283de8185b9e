/*
 * Keeps a Material Slider and an ExoPlayer in step, with slider units equal to player milliseconds
 * divided by 100. A player listener records whether playback runs and sets the slider range once
 * the player is ready. Slider listeners seek the player on user changes and track dragging,
 * pausing playback when a drag starts. A 200 ms tick loop copies the player position into the
 * slider only while playing and not dragging, and the label formatter shows values as mm:ss.
 */
package io.prirolor.dynamic.utils.ktx.view

import android.util.Log
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.google.android.material.slider.Slider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow

/**
 * binding slider with player
 * */
fun Slider.syncWithPlayer(
    player: ExoPlayer,
    scope: LifecycleCoroutineScope
) {
    val msToSecond: Float = 100f // slider units are player milliseconds divided by 100
    var isVideoPlaying = false
    var isSliderDragging = false

    // Endless ticker that ends only when the collecting coroutine is cancelled with the scope.
    val tickFlow = flow {
        while (true) {
            emit(Unit)
            delay(200)
        }
    }
    player.addListener(object : Player.Listener {

        override fun onIsPlayingChanged(_isPlaying: Boolean) {
            Log.d("SliderKtx", "onIsPlayingChanged: isPlaying$_isPlaying")

            isVideoPlaying = _isPlaying
        }

        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_READY && !isSliderDragging) {

                // Example: a 125000 ms duration gives a range of 0 to 1250, and the range is reset
                // only when its end changes.
                val newValueLength = (player.duration / msToSecond).toLong().toFloat()
                if (this@syncWithPlayer.valueTo != newValueLength) {
                    this@syncWithPlayer.valueFrom = 0f
                    this@syncWithPlayer.valueTo = newValueLength
                }
                Log.d(
                    "SliderKtx",
                    "onPlaybackStateChanged: " +
                            "valueFrom:${this@syncWithPlayer.valueFrom}  valueTo:${this@syncWithPlayer.valueTo}"
                )
            }
        }
    })

    // listen slider is change
    this.addOnChangeListener { _, value, fromUser ->
        if (fromUser) {
            // Turns slider units back into milliseconds, so value 1250 seeks to 125000 ms.
            player.seekTo((value * 100).toLong())
        }
    }

    // listen slider is dragging
    this.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: Slider) {
            isSliderDragging = true
            if (player.isPlaying) {
                player.pause()
            }
        }

        override fun onStopTrackingTouch(slider: Slider) {
            // Only clears the flag, so playback paused at drag start stays paused.
            isSliderDragging = false
        }
    })

    // play mode sync slider progress
    scope.launchWhenCreated {
        tickFlow.collect {
            if (isVideoPlaying && !isSliderDragging) {
                val newValue = (player.currentPosition / msToSecond).toLong().toFloat()
                if (newValue in this@syncWithPlayer.valueFrom..this@syncWithPlayer.valueTo) {
                    this@syncWithPlayer.value = newValue
                }
            }
        }
    }

    // Value / 10 is seconds, so 1250 becomes 125 s and is shown as 02:05.
    this.setLabelFormatter { value ->
        "${((value / 10).toInt()  /60).let { if (it < 10) "0$it" else it.toString() } }" +
                ":${((value / 10).toInt() % 60).let { if (it < 10) "0$it" else it.toString() } }"
    }
}
