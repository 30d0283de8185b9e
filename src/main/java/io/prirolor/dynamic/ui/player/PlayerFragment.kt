/*
 * Plays a chosen video in a view whose frames are run through the dynamic processor at a user-set
 * strength, and exports a processed copy to shared storage. Preview frames reach onInference, are
 * processed on the io dispatcher and handed back to the view through setDynamicResult. The
 * strength slider and the press-and-hold gesture share currentStrength and raise isForceRender, so
 * the next frame takes the debug path and the view redraws. Export builds a VideoTranscoder that
 * calls onProcessTncBuffer for each frame with the same live strength, and reports progress,
 * completion or failure back to the overlay on the main thread.
 */
package io.prirolor.dynamic.ui.player

import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import dagger.hilt.android.AndroidEntryPoint

import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.core.ioDispatcher
import io.prirolor.dynamic.databinding.FragmentPlayerBinding
import io.prirolor.dynamic.ktx.onValueChanged
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.eglx.transcoder.TncProcessor
import io.prirolor.eglx.transcoder.TncProgressListener
import io.prirolor.eglx.transcoder.VideoTranscoder
import io.prirolor.shared.models.DynamicOutput
import io.prirolor.shared.utils.UriUtils

import java.io.File
import java.nio.ByteBuffer
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import photos.eyeq.dynamic.DynamicListener
import photos.eyeq.dynamic.DynamicProcessor
import photos.eyeq.dynamic.model.DynamicOutputs

@AndroidEntryPoint(BaseFragment::class)
class PlayerFragment : Hilt_PlayerFragment<FragmentPlayerBinding>(), DynamicListener, TncProcessor {

    @Inject
    lateinit var appSettings: AppSettings

    @Inject
    lateinit var dynamicProcessor: DynamicProcessor

    /**
     * Set by the slider and touch handlers and read by onInference on a background thread.
     * setDynamicResult clears it after passing it to the view once, and the synchronized blocks
     * keep that pass-and-clear from interleaving with a new set.
     */
    @Volatile
    private var isForceRender: Boolean = false
    private var isPlaying: Boolean = false


    private var videoDuration: Long = 0
    /**
     * Holds the transcoder for the current export. It is cleared in onCompleted, but in onFailed
     * only while the fragment is alive.
     */
    private var videoEditor: VideoTranscoder? = null


    private val safeArgs: PlayerFragmentArgs by navArgs()

    private val videoUri: String by lazy { safeArgs.uri }

    private lateinit var player: ExoPlayer

    /**
     * Slider strength, divided by 100 per frame, so the default 80 becomes 0.8f. It is atomic
     * because the preview and transcoder threads read it.
     */
    private val currentStrength = AtomicInteger(80)
    /**
     * Keeps the slider strength while a press forces it to 0, so release can restore it.
     */
    private var strengthHolder = 80
    private var saveStartTime: Long = System.currentTimeMillis()

    /**
     * True from the start of an export until the transcoder reports completion or failure.
     */
    private val isExporting = AtomicBoolean(false)

    override fun createBinding(
        inflater: LayoutInflater, container: ViewGroup?
    ): FragmentPlayerBinding {
        return FragmentPlayerBinding.inflate(inflater, container, false)
    }


    override fun setupNavigation() {

        // Setup NavController for Fragment, bind back with fallback and up navigation
        binding.playerToolbar.setupWithNavController(
            navController, AppBarConfiguration.Builder(
                navController.graph
            ).setOpenableLayout(null).setFallbackOnNavigateUpListener { false }.build()
        )
    }

    override fun setupViews() = with(binding) {

        Log.d("PlayerFragment", "setupViews: ")

        // setupPlayer must run first because it assigns the lateinit player used by
        // setupPlayerInput and the play/pause listener.
        setupPlayer()
        setupSliders()
        setupPlayerInput()
        setupTuneNavigation()

        btnExport.setOnClickListener {
            onSaveVideo()
        }

        btnPlayPause.setOnClickListener {

            if (player.isPlaying) {
                player.pause()
                btnPlayPause.setImageResource(R.drawable.ic_play_circle)
            } else {
                // An ended player does not replay on play() alone, so it is rewound to 0 first.
                if (player.playbackState == Player.STATE_ENDED) {
                    player.seekTo(0)
                }
                btnPlayPause.setImageResource(R.drawable.ic_pause)
                player.play()
            }
        }
    }

    private fun setupPlayer() = with(binding) {

        player = ExoPlayer.Builder(requireContext()).build()
        player.volume = 0.3F
        playerView.setExoPlayer(player)
        playerView.setDynamicListener(this@PlayerFragment)
        player.addListener(object : Player.Listener {

            override fun onPlaybackStateChanged(playbackState: Int) {
                Log.d("PlayerFragment", "onPlaybackStateChanged: ${getState(playbackState)}")

                if (playbackState == Player.STATE_READY) {
                    val duration = player.duration
                    // READY can repeat, and an unknown duration is negative, so only positive
                    // values replace the stored one.
                    if (duration > 0) {
                        videoDuration = duration
                    }
                    Log.d("PlayerFragment", "onPlaybackStateChanged: duration:$duration")
                }

                if (playbackState == Player.STATE_ENDED) {
                    // The player stops by itself at the end, so only the icon needs resetting.
                    btnPlayPause.setImageResource(R.drawable.ic_play_circle)
                }
            }
        })

        player.setPlaybackSpeed(1f)

        // Holding a finger on the video shows the unprocessed frame
        playerView.setOnTouchListener { v, event ->
            return@setOnTouchListener when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    // A press saves the slider value and sets strength to 0, so the next processed
                    // frame is the unprocessed one. The forced render makes a paused video redraw
                    // too.
                    strengthHolder = currentStrength.get()
                    currentStrength.set(0)
                    synchronized(this@PlayerFragment) { isForceRender = true }
                    playerView.requestRender()
                    true
                }

                MotionEvent.ACTION_MOVE -> false
                // CANCEL also restores the saved strength, so a gesture taken by a parent does not
                // leave it at 0.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    currentStrength.set(strengthHolder)
                    synchronized(this@PlayerFragment) { isForceRender = true }
                    playerView.requestRender()
                    true
                }

                else -> true
            }

        }


    }

    private fun setupPlayerInput() {
        Log.d("PlayerFragment", "setupPlayerInput: ")
        // Clears the processor's deflicker state before this clip is loaded.
        dynamicProcessor.resetDeflicker()
        val mediaItem = MediaItem.fromUri(videoUri)
        player.clearMediaItems()
        player.setMediaItem(mediaItem)

        // Prepare and play the video
        player.prepare()
        // Playback starts as soon as prepare reaches READY.
        player.playWhenReady = true
    }

    private fun setupSliders() = with(binding) {

        // The slider starts at the shared strength, 80 by default, so the UI and processing agree.
        strengthSlider.value = currentStrength.get().toFloat()

        // Each change forces a render so that even a paused frame shows the new strength.
        strengthSlider.onValueChanged {
            currentStrength.set(it.toInt())
            synchronized(this@PlayerFragment) { isForceRender = true }
            binding.playerView.requestRender()
        }
    }

    private fun setupTuneNavigation() = with(binding) {
        playerNavigation.enablePlayerMode()
    }

    /**
     * Pauses playback and builds the transcoder. An IllegalStateException from getVideoInputPath
     * becomes a toast, and the export is abandoned before the overlay appears.
     */
    private fun onSaveVideo(): Job = lifecycleScope.launch {
        player.pause()
        binding.saveProgress.progress = 0
        try {
            setupVideoTranscoder()
        } catch (e: IllegalStateException) {
            Log.e("PlayerFragment", "onSaveVideo: Exception:", e)
            Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
            return@launch
        }
        // Undoes onVideoSaved's "completed" state from an earlier export.
        binding.saveProgress.visibility = View.VISIBLE
        binding.saveLabel.visibility = View.VISIBLE
        // The label stays empty until the first progress callback fills it.
        binding.saveLabel.text = null
        binding.saveDone.visibility = View.GONE
        binding.saveMsg.setText(R.string.video_processing)
        binding.loadOverlay.visibility = View.VISIBLE
        saveStartTime = System.currentTimeMillis()
        isExporting.set(true)
        videoEditor?.start()
    }

    private fun setupVideoTranscoder() {

        // The path is computed once so that onCompleted scans the same file the transcoder writes.
        val outputDst = getVideoOutputPath()

        // Registering this fragment as TncProcessor routes every exported frame through
        // onProcessTncBuffer.
        videoEditor = VideoTranscoder(getVideoInputPath()).also { it.setTncProcessor(this) }

        videoEditor?.setProgressListener(object : TncProgressListener {
            override fun onProgress(progress: Float) {
                Log.d("PlayerFragment", "onProgress: $progress")

                if (isFragmentAlive) {
                    // UI changes are posted to the root view to run on the main thread. The
                    // fraction is truncated, so 0.456 shows "45%". The export button stays
                    // disabled while progress arrives.
                    binding.root.post {
                        val progress = (progress * 100).toInt()
                        binding.saveLabel.text = "$progress%"
                        binding.saveProgress.setProgressCompat(progress, true)
                        binding.btnExport.isEnabled = false
                    }
                }
            }

            override fun onCompleted() {
                // Adds the finished file to the media index so that gallery apps can list it.
                MediaScannerConnection.scanFile(
                    context,
                    arrayOf(outputDst),
                    arrayOf("video/mp4"),
                    null
                )
                isExporting.set(false)
                Log.d("PlayerFragment", "onCompleted: ")
                // onVideoSaved touches binding, so it runs only while the fragment is alive.
                if (isFragmentAlive) {
                    onVideoSaved()
                }
                videoEditor = null
            }

            override fun onFailed(exception: Exception?) {

                isExporting.set(false)

                Log.e("PlayerFragment", "onFailed: Exception:", exception)

                if (isFragmentAlive) {
                    binding.root.post {

                        // On failure the bar is filled, the overlay closed and export re-enabled.
                        // The message is toasted from lifecycleScope.
                        binding.saveProgress.setProgressCompat(100, true)
                        binding.loadOverlay.visibility = View.GONE
                        binding.btnExport.isEnabled = true
                    }

                    lifecycleScope.launch {
                        Toast.makeText(requireContext(), exception?.message, Toast.LENGTH_LONG).show()
                    }
                    videoEditor = null
                }
            }
        })

        // The destination is set and init runs only if prepareMedia returns true.
        if (videoEditor?.prepareMedia() == true) {
            videoEditor?.setDestPath(outputDst)
            videoEditor?.init()
        }
    }

    /**
     * Posted to the root view so the completed state is drawn on the main thread.
     */
    private fun onVideoSaved() = binding.root.post {

        // Hide elements we don't require in "completed" state
        binding.saveProgress.visibility = View.INVISIBLE
        binding.saveLabel.visibility = View.GONE

        // Display elements for "completed" state
        binding.saveDone.visibility = View.VISIBLE
        binding.saveMsg.setText(R.string.saved)

        // Close the overlay shortly after showing the "completed" state
        binding.root.postDelayed({
            // Checked again because the view may be gone 700 ms later.
            if (isFragmentAlive) {
                binding.saveProgress.setProgressCompat(100, true)
                binding.loadOverlay.visibility = View.GONE
                binding.btnExport.isEnabled = true
            }
        }, 700)
    }

    /**
     * Each preview frame is processed off the main thread. The strength is read once per frame,
     * and isForceRender picks processVideoFrameDebug over processVideoFrame.
     */
    override fun onInference(frameBuffer: ByteBuffer) {
        lifecycleScope.launch(ioDispatcher) {
            val strength = currentStrength.get() / 100f
            if (isForceRender) {
                setDynamicResult(dynamicProcessor.processVideoFrameDebug(frameBuffer,strength))
            } else {
                setDynamicResult(dynamicProcessor.processVideoFrame(frameBuffer,strength))
            }
        }
    }

    /**
     * Passes the outputs, possibly null, together with the force flag, then clears the flag so
     * only one frame is forced. A NullPointerException is logged instead of escaping the
     * coroutine.
     */
    private fun setDynamicResult(dynamicOutputs: DynamicOutputs?) {
        try {
            synchronized(this@PlayerFragment) {
                binding.playerView.setDynamicParams(dynamicOutputs, isForceRender)
                if (isForceRender) {
                    isForceRender = false
                }
            }
        } catch (e: NullPointerException) {
            Log.e("PlayerFragment", "onFrameAvailable Exception:", e)
        }
    }

    /**
     * Runs synchronously on the transcoder's calling thread. Because it reads the live strength,
     * slider moves during an export change the later frames.
     */
    override fun onProcessTncBuffer(frame: ByteBuffer): DynamicOutput {

        val strength = currentStrength.get() / 100f
        val dynamicParams = dynamicProcessor.processTranscoderFrame(frame,strength)

        return DynamicOutput(
            dynamicParams.global, dynamicParams.local, dynamicParams.fusion
        )
    }

    /**
     * Resolves the content URI to a file path. A null result throws IllegalStateException with
     * this message, which onSaveVideo turns into a toast.
     */
    private fun getVideoInputPath(): String {
        val inputUri = Uri.parse(videoUri)

        return checkNotNull(
            UriUtils.fetchRealPath(
                requireContext(), inputUri
            )
        ) { "Failed to read full path to video file" }
    }

    private fun getVideoOutputPath(): String {

        // The name carries a yyyyMMdd_HHmmss timestamp, so exports made in different seconds do
        // not collide.
        val filename =
            "Radiant_Photo_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".mp4"
        val outputPath =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).absolutePath
        val mediaStorage = Environment.getExternalStorageDirectory().toString()

        val potential1 =
            File(mediaStorage + File.separator + "$SAVE_FOLDER_NAME" + File.separator)
        val potential2 =
            File(outputPath + File.separator + "$SAVE_FOLDER_NAME" + File.separator)

        // The folder under the storage root is tried first, then the one under Movies, and finally
        // Movies itself with no subfolder.
        if (checkDir(potential1)) {
            return potential1.absolutePath + File.separator + filename
        }
        if (checkDir(potential2)) {
            return potential2.absolutePath + File.separator + filename
        }

        return outputPath + File.separator + filename
    }

    // Check if the directory exists and create it if needed
    private fun checkDir(it: File): Boolean {

        return try {
            when {
                it.exists() -> true
                else -> it.mkdir()
            }
        } catch (e: Exception) {
            Log.e("PlayerFragment", "checkDir: ", e)
            false
        }
    }

    /**
     * Maps playback states to names, used only for logging.
     */
    private fun getState(state: Int): String {
        return when (state) {
            Player.STATE_IDLE -> "STATE_IDLE"
            Player.STATE_BUFFERING -> "STATE_BUFFERING"
            Player.STATE_READY -> "STATE_READY"
            Player.STATE_ENDED -> "STATE_ENDED"
            else -> "Unknown"
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-prepares the player stopped in onPause; a no-op when it is not idle.
        player.prepare()
    }

    override fun onPause() {
        // onResume re-prepares the player that stop leaves idle.
        player.stop()

        super.onPause()
    }

    override fun onDestroyView() {

        // The view is released before the player it was given in setupPlayer.
        binding.playerView.release()
        player.release()

        super.onDestroyView()
    }

    companion object {

        /**
         * Subfolder name used by getVideoOutputPath in both candidate locations.
         */
        private const val SAVE_FOLDER_NAME = "Radiant Photo"
    }
}
