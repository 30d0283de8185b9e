/*
 * Fixed catalogues of portrait screen sizes, given as width then height, for the 16x9 and 4x3
 * shapes. Each list runs from the smallest area to the largest.
 */
package photos.eyeq.dynamic.model

import android.util.Size

object ScreenSizes {

    // 16x9
    private val nHD: Size = Size(360, 640)
    private val FWVGA: Size = Size(480, 854)
    private val qHD: Size = Size(540, 960)
    private val WSVGA: Size = Size(576, 1024)
    private val HD: Size = Size(720, 1280)
    private val FWXGA: Size = Size(768, 1366)
    private val HDPlus: Size = Size(900, 1600)
    private val FHD: Size = Size(1080, 1920)
    /**
     * 854/480 and 1366/768 are not exactly 16:9, but both give 1.779, which truncates to 177 like
     * 1920/1080.
     */
    val SIZES_16x9: List<Size> = listOf(nHD, FWVGA, qHD, WSVGA, HD, FWXGA, HDPlus, FHD)

    // 4x3
    private val VGA: Size = Size(480, 640)
    private val SVGA: Size = Size(600, 800)
    private val SVGAPlus: Size = Size(720, 960)
    private val XGA: Size = Size(768, 1024)
    private val XGAPlus: Size = Size(864, 1152)
    private val SXGA: Size = Size(960, 1280)
    private val QXGA: Size = Size(1536, 2048)
    /**
     * Every entry here is exactly 4:3, giving 133 after truncation.
     */
    val SIZES_4x3: List<Size> = listOf(VGA, SVGA, SVGAPlus, XGA, XGAPlus, SXGA, QXGA)
}
