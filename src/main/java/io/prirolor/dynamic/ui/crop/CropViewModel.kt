/*
 * Links the crop screen to the image processor and the settings. A finished crop's bitmap and
 * source uri go to PerfectlyClear.updateImage, and the crop dialog's flag is both read from and
 * dismissed through AppSettings.
 */
package io.prirolor.dynamic.ui.crop

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModel
import dagger.hilt.android.lifecycle.HiltViewModel
import io.prirolor.dynamic.model.AppSettings
import io.prirolor.dynamic.pfc.PerfectlyClear
import javax.inject.Inject

@HiltViewModel
class CropViewModel @Inject constructor(
    private val perfectlyClear: PerfectlyClear,
    private val settings: AppSettings
) : ViewModel() {
    fun onCropped(bitmap: Bitmap, uri: Uri) {
        perfectlyClear.updateImage(bitmap, uri)
    }

    /**
     * A custom getter reads the setting on each access, so a dismissal is seen on the next read.
     */
    val showDialog: Boolean get() = settings.showCropDialog

    fun onDismissDialog() {
        settings.onCropDialogDismiss()
    }
}
