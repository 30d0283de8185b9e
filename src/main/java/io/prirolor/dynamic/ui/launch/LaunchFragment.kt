/*
 * Decides where the app goes after launch. On a first launch it plays the animated logo and
 * reports each animation state to LaunchViewModel. When the view model emits startAppEvent,
 * actionGo reads the hosting activity's intent, picks a destination and navigates there. Shared
 * images or video, or a camera intent, take priority over onboarding and the default screen. A
 * successful init result starts billing on the activity-scoped BillingViewModel.
 */
package io.prirolor.dynamic.ui.launch

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.jaredrummler.android.widget.AnimatedSvgView
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.billing.BillingViewModel
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.FragmentLaunchBinding
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.utils.MediaUtils
import io.prirolor.shared.models.AppResultError
import io.prirolor.shared.models.AppResultLoading
import io.prirolor.shared.models.AppResultSuccess

@AndroidEntryPoint(BaseFragment::class)
class LaunchFragment : Hilt_LaunchFragment<FragmentLaunchBinding>() {

    /**
     * Lives in the companion, so it outlasts this fragment's instances for the life of the
     * process.
     */
    companion object {
        /**
         * Set by actionGo. While it is true, setupViews skips the logo animation and navigates at
         * once.
         */
        private var isInitialized = false
    }

    override val skipInsets = true

    private val viewModel: LaunchViewModel by viewModels()
    private val billing: BillingViewModel by activityViewModels()

    private var imageSingleUri: Uri? = null
    private var imagesMultipleUri: ArrayList<Uri>? = null
    private var videoUri: Uri? = null

    private val logo: AnimatedSvgView
        get() = binding.animatedSvgView

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentLaunchBinding {
        return FragmentLaunchBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        if (isInitialized) {
            actionGo()
            return
        }

        // The logo starts 100 ms after setup. Any exception from the listener or from start is
        // swallowed, and the screen stays as it is.
        binding.root.postDelayed({
            try {
                logo.setOnStateChangeListener { state -> viewModel.setAnimState(state) }
                logo.start()
            } catch (_: Exception) {
                // nothing to do...
            }
        }, 100L)
    }

    override fun setupObservers() {
        // Loading results are ignored. Success starts billing, and errors go to showResultError.
        viewModel.initResult.observe(viewLifecycleOwner) { result ->
            Log.d("LaunchFragment", "setupObservers: initResult: $result")

            when (result) {
                is AppResultSuccess -> billing.start()
                is AppResultError -> showResultError(result)
                is AppResultLoading -> return@observe
            }
        }

        viewModel.startAppEvent.observe(viewLifecycleOwner) {
            Log.d("LaunchFragment", "setupObservers: startAppEvent")
            actionGo()
        }
    }

    /**
     * Checks the sources in a fixed order: one shared image, several shared images, a video, a
     * camera action, onboarding, then the default destination. The first source present wins.
     */
    private fun actionGo() {
        isInitialized = true

        fetchIntentDate()

        Log.d("LaunchFragment", "actionGo: ")

        val isOpenCamera = isOpenCameraIntent()
        val imageSingleUri = this.imageSingleUri
        val go = if (imageSingleUri != null) {
            val imageMedia = MediaUtils.fetchInfo(requireContext(), imageSingleUri)
            // If the single image can't be resolved, this goes to the default destination without
            // checking video, camera or onboarding.
            if (imageMedia != null) LaunchFragmentDirections.actionImage(arrayOf(imageMedia)) else LaunchFragmentDirections.actionGo()
        } else {
            val imagesMultipleUri = this.imagesMultipleUri
            if (imagesMultipleUri != null) {
                // URIs that fetchInfo can't resolve are dropped. For example, if two of three
                // resolve, the image screen gets those two.
                val list = imagesMultipleUri.mapNotNull { MediaUtils.fetchInfo(requireContext(), it) }
                if (list.isNotEmpty()) {
                    LaunchFragmentDirections.actionImage(list.toTypedArray())
                } else {
                    LaunchFragmentDirections.actionGo()
                }
            } else {
                val videoUri = this.videoUri
                if (videoUri != null) {
                    LaunchFragmentDirections.actionVideo(videoUri.toString())
                } else if (isOpenCamera) {
                    LaunchFragmentDirections.actionCamera()
                } else if (viewModel.showOnboarding) {
                    LaunchFragmentDirections.actionOnboarding()
                } else {
                    LaunchFragmentDirections.actionGo()
                }
            }
        }

        navigate(go)
    }

    /**
     * Fills the three URI fields from the activity's intent. Without an activity, it clears all
     * three, so actionGo falls through to the camera, onboarding or default branches.
     */
    private fun fetchIntentDate() {
        val intent = activity?.intent
        if (intent == null) {
            imageSingleUri = null
            imagesMultipleUri = null
            videoUri = null
            return
        }

        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                // From API 33 (TIRAMISU) the type-safe overload is used. Older releases only have
                // the deprecated untyped one.
                imagesMultipleUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
                } else {
                    @Suppress("DEPRECATION") // needed for SDK < 33
                    intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
                }
            }
            Intent.ACTION_SEND -> {
                // Both lookups run on the same intent, but the MIME prefix check lets at most one
                // of them succeed. For example, type "video/mp4" leaves imageSingleUri null and
                // sets videoUri.
                imageSingleUri = fetchIntentSingleUri(intent, MediaType.IMAGE)
                videoUri = fetchIntentSingleUri(intent, MediaType.VIDEO)
            }
        }
    }

    private fun fetchIntentSingleUri(intent: Intent, mediaType: MediaType): Uri? {
        val mediaTypePrefix = when (mediaType) {
            MediaType.IMAGE -> "image/"
            MediaType.VIDEO -> "video/"
        }

        val type = intent.type
        // A missing intent type gives null, so the stream extra is read only when the MIME type
        // starts with the requested prefix.
        return if (type?.startsWith(mediaTypePrefix) == true) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION") // needed for SDK < 33
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
        } else {
            null
        }
    }

    private fun isOpenCameraIntent(): Boolean {
        // Matches the still-image capture action and the two camera-launch actions. With no
        // activity or no action, the result is false.
        return when (activity?.intent?.action) {
            MediaStore.ACTION_IMAGE_CAPTURE,
            MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA,
            MediaStore.INTENT_ACTION_VIDEO_CAMERA -> true
            else -> false
        }
    }

}
