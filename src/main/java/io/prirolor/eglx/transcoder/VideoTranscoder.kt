/*
 * Transcodes the video file at srcPath into an MPEG-4 file at destPath. One MediaExtractor feeds a
 * VideoComposer, which gets an H.264 output format, the rotation, the flips and the TncProcessor.
 * When the source reports audio, it also feeds an AudioComposer that keeps the input audio track
 * format, and both composers write through one shared MuxRender. Callers configure the setters,
 * then call prepareMedia to open the source and read its metadata, then init to build the muxer,
 * formats and composers, then start to run the step loop on a single-thread executor. Failures go
 * to the progress listener's onFailed and are followed by release.
 */
package io.prirolor.eglx.transcoder

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Log
import android.util.Size
import io.prirolor.eglx.models.Rotation
import io.prirolor.eglx.transcoder.composers.AudioComposer
import io.prirolor.eglx.transcoder.composers.VideoComposer
import io.prirolor.shared.ktx.safeExtractInt
import io.prirolor.shared.ktx.safeExtractLong
import io.prirolor.shared.ktx.safeGetInt
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VideoTranscoder constructor(private val srcPath: String) {
    /**
     * Stays -1 until extractInputMeta stores the source duration in microseconds; both composers
     * receive it.
     */
    private var duration: Long = -1
    private lateinit var outputSize: Size
    private var bitrate: Int = 0
    /**
     * Replaced by the video track's frame rate when the track has one; it feeds the output format
     * and the bitrate estimate.
     */
    private var frameRate: Int = DEFAULT_FRAME_RATE

    /**
     * Set from whether the retriever reports the has-audio key, not from audioTrackIndex; it
     * decides whether an AudioComposer is built and which loop startService runs.
     */
    private var hasAudio: Boolean = false

    private var metadataRetrieverHolder: MediaMetadataRetriever? = null
    private var mediaExtractorHolder: MediaExtractor? = null
    private var mediaMuxerHolder: MediaMuxer? = null
    private var videoComposerHolder: VideoComposer? = null
    private var audioComposerHolder: AudioComposer? = null
    private var executorService: ExecutorService? = null

    /**
     * These accessors throw NullPointerException while their holder is null, that is before the
     * matching create step or after release; audioComposer is only set when hasAudio is true.
     */
    private val mediaExtractor: MediaExtractor
        get() = mediaExtractorHolder!!
    private val metadataRetriever: MediaMetadataRetriever
        get() = metadataRetrieverHolder!!
    private val mediaMuxer: MediaMuxer
        get() = mediaMuxerHolder!!
    private val videoComposer: VideoComposer
        get() = videoComposerHolder!!
    private val audioComposer: AudioComposer
        get() = audioComposerHolder!!
    /**
     * Creates and caches a single-thread executor on first use; release shuts it down and clears
     * it, so a later start gets a fresh one.
     */
    private val executor: ExecutorService
        get() = executorService ?: Executors.newSingleThreadExecutor().apply {
            executorService = this
        }

    // Output variables
    private var rotation: Rotation = Rotation.NORMAL
    private lateinit var inputSize: Size
    private var flipVertical = false
    private var flipHorizontal = false
    /**
     * Must be set before init, because createMuxers reads it and an unset lateinit throws.
     */
    private lateinit var destPath: String

    // Índices de las pistas para el extractor y el muxer
    private var videoTrackIndex: Int = -1
    /**
     * -1 means no track of that kind was found.
     */
    private var audioTrackIndex: Int = -1

    /**
     * Only assigned when an audio track exists, so reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioOutputFormat: MediaFormat
    private lateinit var videoOutputFormat: MediaFormat

    private lateinit var processor: TncProcessor
    private var benchmarkListener: TncBenchmarkListener? = null

    private var progressListener: TncProgressListener? = null

    private var isInputValid = false

    /**
     * Set at the end of init and cleared by release, so start after a finished or failed run
     * reports "Call init first" until init runs again.
     */
    private var initialized = false

    private lateinit var muxRender: MuxRender

    /**
     * Call after setRotation and before init; on either failure it reports onFailed, releases
     * whatever was opened and returns false.
     */
    fun prepareMedia(): Boolean {
        if (!createExtractors()) {
            progressListener?.onFailed(IllegalStateException("Failed to create media extractor"))
            release()
            return false
        }

        // extractInputMeta signals missing data by throwing, so any exception here becomes invalid
        // input.
        isInputValid = try {
            extractInputMeta()
        } catch (e: Exception) {
            Log.e(TAG, "prepareMedia extractInputMeta Exception:", e)
            false
        }
        if (!isInputValid) {
            progressListener?.onFailed(IllegalStateException("Failed to extract media info"))
            release()
            return false
        }
        return true
    }

    fun init() {
        if (!isInputValid) {
            progressListener?.onFailed(IllegalStateException("Can not be initialized with invalid input video"))
            release()
            return
        }
        // Checks the lateinit without reading it, since reading it unset would throw.
        if (!::processor.isInitialized) {
            progressListener?.onFailed(IllegalStateException("Set Frame processor first"))
            release()
            return
        }
        // Order matters: createComposers needs muxRender from createMuxers and the formats and
        // outputSize from createOutputFormat; exceptions from these steps are not caught here.
        createMuxers()
        createOutputFormat()
        createComposers()

        initialized = true
    }

    fun setTncProcessor(processor: TncProcessor) {
        this.processor = processor
    }

    fun setDestPath(destPath: String) {
        this.destPath = destPath
    }

    fun setFlipVertical(flip: Boolean) {
        flipVertical = flip
    }

    fun setFlipHorizontal(flip: Boolean) {
        flipHorizontal = flip
    }

    fun setRotation(rotation: Rotation) {
        this.rotation = rotation
    }

    fun setProgressListener(listener: TncProgressListener) {
        this.progressListener = listener
    }

    fun setBenchmarkListener(listener: TncBenchmarkListener) {
        this.benchmarkListener = listener
    }

    /**
     * Initiates fields for transcoder
     */
    private fun createExtractors(): Boolean {
        try {
            // The extractor and the retriever read the same descriptor; any failure returns false
            // with holders possibly half set, which prepareMedia then releases.
            File(srcPath).inputStream().use { fileInputStream ->
                val fd = fileInputStream.fd
                mediaExtractorHolder = MediaExtractor().apply {
                    setDataSource(fd)
                }
                metadataRetrieverHolder = MediaMetadataRetriever().apply {
                    setDataSource(fd)
                }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /** Creates muxers for final file */
    private fun createMuxers() {
        mediaMuxerHolder = MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // Both composers write through this wrapper; release reads its started flag to decide
        // whether the muxer may be stopped.
        muxRender = MuxRender(muxer = mediaMuxer)
    }

    /** Gets necessary information about input */
    @Throws(IllegalStateException::class)
    private fun extractInputMeta(): Boolean {
        // Verificar si hay pistas
        if (mediaExtractor.trackCount == 0) {
            return false
        }

        // Buscar a que pista del archivo de entrada se debe ir
        (0 until mediaExtractor.trackCount).forEach { i ->
            try {
                // Obtener una configuración de los parámetros de la pista en el archivo de entrada
                val trackFormat = mediaExtractor.getTrackFormat(i)

                // Obtener mime type (tipo de dato) de la pista
                trackFormat.getString(MediaFormat.KEY_MIME)?.let { mime ->
                    if (mime.startsWith("video/")) videoTrackIndex = i
                    else if (mime.startsWith("audio/")) audioTrackIndex = i
                    // Acts like continue; a later track of the same kind overwrites the index, so
                    // tracks [audio, video, video] give videoTrackIndex 2 and audioTrackIndex 0.
                    return@forEach
                }
                // Reached only when the track has no mime; the catch below logs it and the loop
                // moves on, so one bad track does not fail the input.
                throw IllegalStateException("Failed extract file mime type")
            } catch (e: Exception) {
                Log.e(TAG, "extractInputMeta Exception:", e)
            }
        }

        // Si en verdad es video se recomienda comprobarlo
        if (videoTrackIndex == -1) throw IllegalStateException("Failed to get video track id")

        // Extraer información del video...
        val rotationDegrees = metadataRetriever.safeExtractInt(KEY_ROTATION)
        val widthInPx = metadataRetriever.safeExtractInt(KEY_WIDTH)
        val heightInPx = metadataRetriever.safeExtractInt(KEY_HEIGHT)

        if (widthInPx <= 0 || heightInPx <= 0) throw IllegalStateException("Failed to read video resolution")

        // Adds the source rotation to whatever rotation was set before this call, so ROTATION_90
        // set on a 90-degree clip passes 180 to fromInt. Calling setRotation after prepareMedia
        // replaces the sum, and running prepareMedia twice adds the source rotation twice.
        rotation = Rotation.fromInt(rotation.rotation + rotationDegrees)
        inputSize = Size(widthInPx, heightInPx)

        // Duración del video en milisegundos
        val durationInMillis = metadataRetriever.safeExtractLong(KEY_DURATION)
        // A non-positive duration fails the input; the value is then scaled to microseconds, so
        // 5000 ms becomes 5,000,000.
        if (durationInMillis <= 0) throw IllegalStateException("Failed to read duration")

        // La duración en microsegundos :D
        duration = durationInMillis * 1000

        // ¿Tiene pista de audio?
        hasAudio = metadataRetriever.extractMetadata(KEY_HAS_AUDIO) != null

        // Estimación del bitrate del input
        bitrate = metadataRetriever.safeExtractInt(MediaMetadataRetriever.METADATA_KEY_BITRATE)

        // Extraer framerate
        val trackFormat = mediaExtractor.getTrackFormat(videoTrackIndex)
        // Falls back to 30 fps when the track has no frame-rate entry.
        frameRate = trackFormat.safeGetInt(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE)

        Log.d(TAG, "InputVideo: rotation = $rotationDegrees")
        Log.d(TAG, "InputVideo: width = $widthInPx height = $heightInPx")
        Log.d(TAG, "InputVideo: hasAudio = $hasAudio")
        Log.d(TAG, "InputVideo: durationSec = $durationInMillis")
        Log.d(TAG, "InputVideo: frameRate = $frameRate")
        Log.d(TAG, "InputVideo: bitrate = $bitrate")

        return true
    }

    private fun createOutputFormat() {
        // Crear los formatos de salida para audio y video
        // Transformar ancho/alto respecto a su rotación :D
        outputSize = when (rotation) {
            // Quarter turns swap the dimensions, so a 1920x1080 input rotated 90 degrees encodes
            // at 1080x1920; other rotations keep inputSize.
            Rotation.ROTATION_90,
            Rotation.ROTATION_270 -> Size(inputSize.height, inputSize.width)
            else -> inputSize
        }
        // Estimar el output bit rate usando los fps del input y la resolución de salida
        if (bitrate <= 0) {
            // Used only when the retriever gave no positive bitrate: 0.25 bits per pixel per
            // frame, e.g. 30 × 0.25 × 1080 × 1920 = 15,552,000 bps.
            bitrate = (frameRate * 0.25 * outputSize.width * outputSize.height).toInt()
        }

        Log.d(TAG, "createOutputFormat bitrate: $bitrate")

        // Formato de salida de video (H.264)
        videoOutputFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outputSize.width, outputSize.height)

        videoOutputFormat.apply {
            // bitrate: el leído del input o el estimado arriba
            setInteger(MediaFormat.KEY_BIT_RATE, bitrate)

            // frame-rate: el del video de entrada
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)

            // i-frame-interval: segundos entre cuadros clave
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

            // color-format: el codificador recibe los cuadros a través de una Surface
            setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface)
        }

        // Formato de salida de audio: el mismo de la pista de entrada
        if (audioTrackIndex != -1) {
            // Copied from the input track, so the audio output keeps its source format.
            audioOutputFormat = mediaExtractor.getTrackFormat(audioTrackIndex)
        }
        Log.v(TAG, "extractInputMeta: ###############################")
    }

    /**
     * Both composers share the one extractor and muxRender; the benchmark listener passed on may
     * be null.
     */
    private fun createComposers() {
        // VideoComposer
        videoComposerHolder = VideoComposer(
            mediaExtractor,
            muxRender,
            videoOutputFormat,
            videoTrackIndex,
            duration
        ).apply {
            setupOutput(
                rotation,
                outputSize,
                inputSize,
                flipVertical,
                flipHorizontal,
                processor
            )
            setBenchmarkListener(benchmarkListener)
        }

        // Keyed on hasAudio, while the AudioComposer reads audioOutputFormat and audioTrackIndex,
        // which are only set when an audio track was found.
        if (hasAudio) {
            // AudioComposer
            audioComposerHolder = AudioComposer(
                mediaExtractor,
                muxRender,
                audioOutputFormat,
                audioTrackIndex,
                duration
            )
        }
    }

    /**
     * Returns at once; the work and every later callback happen on the executor thread.
     */
    fun start() {
        if (!initialized) {
            progressListener?.onFailed(RuntimeException("Call init first"))
            return
        }
        executor.execute {
            startService()
        }
    }

    private fun startService() {
        if (duration <= 0) {
            progressListener?.onProgress(PROGRESS_UNKNOWN)
        }
        // Release runs in finally whether or not the pipeline threw. onCompleted fires only after
        // a run without exception and a release that returned true. A failed run whose release
        // also fails reports onFailed twice.
        var released = false
        try {
            videoComposer.start()
            Log.w(TAG, "startService selectTrack: $videoTrackIndex")
            if (hasAudio) {
                startPipeline()
            } else {
                startPipelineMuted()
            }
        } catch (e: Exception) {
            Log.e(TAG, "startService: Exception:", e)
            progressListener?.onFailed(e)
            // The finally block still runs after this return, so resources are freed before the
            // task ends.
            return
        } finally {
            // Runs after success and after failure; onCompleted below follows a success and a
            // clean release only.
            released = release()
        }
        if (released) progressListener?.onCompleted()
    }

    private fun startPipeline() {
        // Selected before the loop so the audio composer can read samples from the shared
        // extractor.
        mediaExtractor.selectTrack(audioTrackIndex)
        var iterations = 0L
        while (videoComposer.isRunning || audioComposer.isRunning) {
            iterations++
            // The audio step only runs when the video step did nothing
            val stepped = videoComposer.stepPipeline() || audioComposer.stepPipeline()
            // Every 10th pass it reports the mean of the two composers' progress, e.g. 0.8 and 0.4
            // give 0.6.
            if (duration > 0 && iterations % PROGRESS_INTERVAL_STEPS == 0L) {
                val progress = (videoComposer.progress + audioComposer.progress) / 2.0f
                progressListener?.onProgress(progress)
            }
            // When neither composer advanced, it waits 10 ms instead of spinning; an interrupt
            // only cuts the wait short and the loop goes on.
            if (!stepped) {
                try {
                    Thread.sleep(SLEEP_TO_WAIT_TRACK_TRANSCODERS)
                } catch (e: InterruptedException) {
                    // nothing to do
                }
            }
        }
    }

    private fun startPipelineMuted() {
        var iterations = 0L
        // Same loop with the video composer alone, reporting its progress directly.
        while (videoComposer.isRunning) {
            iterations++
            val videoStepped = videoComposer.stepPipeline()
            if (duration > 0 && iterations % PROGRESS_INTERVAL_STEPS == 0L) {
                progressListener?.onProgress(videoComposer.progress)
            }
            if (!videoStepped) {
                try {
                    Thread.sleep(SLEEP_TO_WAIT_TRACK_TRANSCODERS)
                } catch (e: InterruptedException) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Frees everything in two stages and clears each holder, so a second call finds nothing and
     * returns true. A failure in the first stage is rethrown as an Error; one in the second is
     * reported through onFailed and returns false.
     */
    fun release(): Boolean {
        try {
            videoComposerHolder?.release()
            audioComposerHolder?.release()
            mediaExtractorHolder?.release()
            videoComposerHolder = null
            audioComposerHolder = null
            mediaExtractorHolder = null
        } catch (e: Exception) {
            throw Error("Could not shutdown mediaExtractor, codecs and mediaMuxer pipeline.", e)
        }

        try {
            // The safe call skips this when no muxer exists, so the lateinit muxRender is only
            // read after createMuxers. stop runs only once the muxer has started, since
            // MediaMuxer.stop throws otherwise.
            mediaMuxerHolder?.takeIf { muxRender.started }?.stop()
            mediaMuxerHolder?.release()
            metadataRetrieverHolder?.release()
            // shutdown lets the running task finish, so calling release from the pipeline thread
            // does not cut it off.
            executorService?.shutdown()
            metadataRetrieverHolder = null
            mediaMuxerHolder = null
            executorService = null
            initialized = false
        } catch (e: Exception) {
            progressListener?.onFailed(e)
            return false
        }
        return true
    }

    companion object {
        private const val TAG = "VideoTranscoder"
        private const val DEFAULT_FRAME_RATE = 30
        private const val KEY_DURATION = MediaMetadataRetriever.METADATA_KEY_DURATION
        private const val KEY_HAS_AUDIO = MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO
        private const val KEY_HEIGHT = MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
        private const val KEY_ROTATION = MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
        private const val KEY_WIDTH = MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
        /**
         * Sent through onProgress when the duration is not known.
         */
        private const val PROGRESS_UNKNOWN = -1.0f
        private const val SLEEP_TO_WAIT_TRACK_TRANSCODERS: Long = 10 // En milisegundos :D
        /**
         * Progress is reported once per this many loop passes.
         */
        private const val PROGRESS_INTERVAL_STEPS = 10L
    }
}
