/*
 * A GLSurfaceView renderer that draws one bitmap through a DynamicFilter onto a full-screen quad
 * and can read the drawn frame back as a bitmap. Vertex and texture coordinates live in two direct
 * float buffers, which adjustImageScaling rewrites whenever the surface size, image size, rotation
 * or flips change. setImageBitmap uploads into one texture that is reused across calls, and
 * onSurfaceChanged allocates the readback buffer. onDrawFrame ends with glFinish, so the time
 * reported to the bench listener includes the GPU work.
 */
package io.prirolor.eglx.image

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.util.Log
import photos.eyeq.dynamic.bench.ImageBenchListener
import io.prirolor.shared.preview.model.ImageScaleType
import io.prirolor.shared.preview.model.TextureRotation
import io.prirolor.shared.preview.model.TextureRotationUtil
import io.prirolor.shared.ktx.max
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.roundToInt

@SuppressLint("LongLogTag")
class DynamicRenderer : GLSurfaceView.Renderer {

	/**
	 * The four corners of clip space, in the order bottom-left, bottom-right, top-left, top-right.
	 */
	private val CUBE = floatArrayOf(
		-1.0f, -1.0f,
		1.0f, -1.0f,
		-1.0f, 1.0f,
		1.0f, 1.0f
	)

	/**
	 * -1 means no texture exists yet: loadTexture then allocates a new one, and getResultBitmap
	 * refuses to read.
	 */
	private var textureId = -1

	private var filter: DynamicFilter = DynamicFilter()

	private lateinit var cubeBuffer: FloatBuffer
	private lateinit var textureBuffer: FloatBuffer
	private var rotation: TextureRotation = TextureRotation.NORMAL
	private var flipHorizontal: Boolean = false
	private var flipVertical = false
	private var scale = ImageScaleType.CENTER_INSIDE

	private var imageWidth = 0
	private var imageHeight = 0
	private var outputWidth = 0
	private var outputHeight = 0
	/**
	 * Allocated in onSurfaceChanged, so getPixelBuffer throws NullPointerException before the
	 * first surface change.
	 */
	private var pixelBufferHolder: ByteBuffer? = null
	private fun getPixelBuffer(): ByteBuffer {
		return pixelBufferHolder!!
	}

	private var benchListener: ImageBenchListener? = null

	init {
		setup()
	}

	private fun setup() {
		// 4 bytes per float, in native order, so GL reads the direct buffer correctly.
		cubeBuffer = ByteBuffer.allocateDirect(CUBE.size * 4)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer()
		cubeBuffer.put(CUBE).position(0)
		// Stays empty until adjustImageScaling has both the surface and image sizes.
		textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.ROTATION_SIZE * 4)
			.order(ByteOrder.nativeOrder())
			.asFloatBuffer()
	}

	override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
		GLES20.glClearColor(0f, 0f, 0f, 1f)
		GLES20.glDisable(GLES20.GL_DEPTH_TEST)
		filter.ifNeedInit()
	}

	override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
		outputWidth = width
		outputHeight = height
		adjustImageScaling()
		// 4 bytes per RGBA pixel; a 1080x1920 surface needs 8,294,400 bytes.
		val size = width * height * 4
		if (pixelBufferHolder != null) {
			pixelBufferHolder!!.clear()
		}
		pixelBufferHolder = null
		pixelBufferHolder =
			ByteBuffer.allocateDirect(size)
		pixelBufferHolder?.order(ByteOrder.LITTLE_ENDIAN)
		GLES20.glViewport(0, 0, width, height)
		GLES20.glUseProgram(filter.program)
	}

	override fun onDrawFrame(gl: GL10?) {
		val start = System.currentTimeMillis()
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
		filter.onDraw(textureId, cubeBuffer, textureBuffer)
		// Blocks until the GPU has finished, so costTime measures rendering rather than just
		// command submission.
		GLES20.glFinish()
		val costTime = System.currentTimeMillis() - start
		benchListener?.onRender(costTime)
	}

	fun setImageBitmap(bitmap: Bitmap, recycle: Boolean) {
		val start = System.currentTimeMillis()
		var image = bitmap
		// A bitmap 1001x800 becomes 1002x800, with the original drawn at the left and the extra
		// column left transparent.
		if (image.width % 2 == 1) {
			// Pad odd widths by one transparent column
			val newBitmap = Bitmap.createBitmap(if (image.width % 2 == 1) image.width + 1 else image.width, image.height, Bitmap.Config.ARGB_8888)
			val can = Canvas(newBitmap)
			can.drawARGB(0x00, 0x00, 0x00, 0x00)
			can.drawBitmap(bitmap, 0f, 0f, null)
			image = newBitmap
		}
		imageWidth = image.width
		imageHeight = image.height
		// Passing the current textureId back reuses the same texture, so later bitmaps must fit
		// within the first one's dimensions.
		textureId = DynamicEglUtils.loadTexture(image, textureId, recycle)

		adjustImageScaling()
		val costTime = System.currentTimeMillis() - start
		benchListener?.onLoadTexture(costTime)
	}

	fun setParams(globalMap: FloatArray, localMap: FloatArray, fusionMap: FloatArray) {
		filter.setDynamicParams(globalMap, localMap, fusionMap)
	}

	fun setStrength(strength: Float) {
		filter.tweak(strength)
	}

	fun setRotation(rotation: TextureRotation) {
		this.rotation = rotation
		adjustImageScaling()
	}

	fun setFlipHorizontal(flipHorizontal: Boolean) {
		this.flipHorizontal = flipHorizontal
		adjustImageScaling()
	}

	fun setFlipVertical(flipVertical: Boolean) {
		this.flipVertical = flipVertical
		adjustImageScaling()
	}

	fun setRotation(rotation: TextureRotation, flipHorizontal: Boolean, flipVertical: Boolean) {
		this.flipHorizontal = flipHorizontal
		this.flipVertical = flipVertical
		setRotation(rotation)
	}

	fun setScaleType(scaleType: ImageScaleType) {
		this.scale = scaleType
	}

	fun setBenchListener(listener: ImageBenchListener) {
		this.benchListener = listener
	}

	/**
	 * Reads whatever is in the current framebuffer, so it must run on the GL thread after a frame
	 * has been drawn.
	 */
	fun getResultBitmap(): Bitmap {
		if (textureId == -1) {
			throw IllegalArgumentException("Set bitmap image and params before call get result")
		}
		return readPixels()
	}

	/**
	 * Does nothing until both the surface and image sizes are non-zero. It scales the image to
	 * cover the output, then CENTER_CROP trims the texture coordinates and CENTER_INSIDE shrinks
	 * the quad; any other scale type keeps the full quad and uncropped coordinates.
	 */
	private fun adjustImageScaling() {
		if (outputWidth != 0 && outputHeight != 0 && imageWidth != 0 && imageHeight != 0) {
			var outputWidth = this.outputWidth.toFloat()
			var outputHeight = this.outputHeight.toFloat()
			val imageWidth = this.imageWidth.toFloat()
			val imageHeight = this.imageHeight.toFloat()
			// With a 90 or 270 degree rotation, the image's width lies along the output's height,
			// so the two are swapped before the ratios are computed.
			if (rotation == TextureRotation.ROTATION_270 || rotation == TextureRotation.ROTATION_90) {
				outputWidth = this.outputHeight.toFloat()
				outputHeight = this.outputWidth.toFloat()
			}
			// With output 1080x1920 and image 1000x1000: ratio1 is 1.08 and ratio2 is 1.92, so the
			// image scales to 1920x1920, which gives ratioWidth 1.7778 and ratioHeight 1.0.
			val ratio1 = outputWidth / imageWidth
			val ratio2 = outputHeight / imageHeight
			val ratioMax = ratio1.max(ratio2)
			val imageWidthNew = (imageWidth * ratioMax).roundToInt()
			val imageHeightNew = (imageHeight * ratioMax).roundToInt()
			val ratioWidth = imageWidthNew / outputWidth
			val ratioHeight = imageHeightNew / outputHeight
			var cube: FloatArray =
				CUBE
			var textureCords: FloatArray =
				TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical)
			when (scale) {
				ImageScaleType.CENTER_CROP -> {
					run {
						// In the example, distHorizontal is (1 - 0.5625) / 2 = 0.21875 and
						// distVertical is 0, so only the sides are cropped.
						val distHorizontal = (1.0f - 1.0f / ratioWidth) / 2
						val distVertical = (1.0f - 1.0f / ratioHeight) / 2
						textureCords = floatArrayOf(
							addDistance(textureCords[0], distHorizontal),
							addDistance(textureCords[1], distVertical),
							addDistance(textureCords[2], distHorizontal),
							addDistance(textureCords[3], distVertical),
							addDistance(textureCords[4], distHorizontal),
							addDistance(textureCords[5], distVertical),
							addDistance(textureCords[6], distHorizontal),
							addDistance(textureCords[7], distVertical)
						)
					}

				}
				ImageScaleType.CENTER_INSIDE -> {
					// In the example, x stays at ±1 (1 / ratioHeight) and y becomes ±0.5625 (1 /
					// ratioWidth), which fits the 1080x1080 square inside the 1080x1920 output.
					cube = floatArrayOf(
						CUBE[0] / ratioHeight, CUBE[1] / ratioWidth,
						CUBE[2] / ratioHeight, CUBE[3] / ratioWidth,
						CUBE[4] / ratioHeight, CUBE[5] / ratioWidth,
						CUBE[6] / ratioHeight, CUBE[7] / ratioWidth
					)
				}
				else -> {}
			}
			// clear resets position and limit so put writes from index 0, and position(0) lets GL
			// read from the start.
			cubeBuffer.clear()
			cubeBuffer.put(cube).position(0)

			textureBuffer.clear()
			textureBuffer.put(textureCords).position(0)
		}
	}

	fun finishRender() {
		GLES30.glFinish()
	}

	private fun readPixels(): Bitmap {
		val begin = System.currentTimeMillis()
		// The buffer is rewound before both the GL write and the bitmap copy, so each of them
		// starts at byte 0.
		getPixelBuffer().rewind()
		GLES30.glReadPixels(
			0, 0, outputWidth, outputHeight,
			GLES30.GL_RGBA,
			GLES30.GL_UNSIGNED_BYTE,
			getPixelBuffer()
		)
		val result = Bitmap.createBitmap(
			outputWidth, outputHeight,
			Bitmap.Config.ARGB_8888
		)
		getPixelBuffer().rewind()
		result.copyPixelsFromBuffer(getPixelBuffer())
		val costTime = System.currentTimeMillis() - begin
		benchListener?.onReadPixels(costTime)
		Log.w("DynamicRenderer", "readPixels: read time :$costTime")
		return result
	}

	/**
	 * Needs the GL context current. Resetting textureId makes the next setImageBitmap allocate a
	 * new texture.
	 */
	fun release() {
		GLES20.glDeleteTextures(1, intArrayOf(textureId), 0)
		textureId = -1
		GLES20.glDeleteProgram(filter.program)
	}

	/**
	 * Coordinates from getRotation are 0 or 1: a 0 moves inward to distance and anything else to 1
	 * - distance, so with 0.21875 these become 0.21875 and 0.78125.
	 */
	private fun addDistance(coordinate: Float, distance: Float): Float {
		return if (coordinate == 0.0f) distance else 1 - distance
	}
}
