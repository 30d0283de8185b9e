/*
 * Shows the device's media in a four-column grid and sends taps, header buttons and picked files
 * to the preview, player, camera, folder or pro-upgrade screens. Storage access is checked on
 * every resume. Once it is granted, the activity-scoped HomeViewModel is told, and its LiveData
 * (media list, selection size, folder, batch mode, max-selection events) drives the adapter and
 * the controls. Batch mode works only on images: while it is on, the filter is steered back to
 * Images, and the batch container is anchored to the bottom of the screen. Pro state is passed to
 * the view model and gates select-all, deselect-all, the video filter and limited items.
 */
package io.prirolor.dynamic.ui.home

import android.Manifest.permission.ACCESS_MEDIA_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.animation.LayoutTransition
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.postDelayed
import androidx.core.view.updatePadding
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.DialogProBinding
import io.prirolor.dynamic.databinding.FragmentHomeBinding
import io.prirolor.dynamic.ktx.getDimenInPixel
import io.prirolor.dynamic.ktx.hasPermissions
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.MediaFilterType
import io.prirolor.dynamic.model.MediaType
import io.prirolor.dynamic.utils.MediaUtils
import io.prirolor.dynamic.utils.autoClearedAdapter
import io.prirolor.dynamic.utils.ktx.px
import io.prirolor.dynamic.utils.recyclerview.SpacesItemDecoration

@AndroidEntryPoint(BaseFragment::class)
class HomeFragment : Hilt_HomeFragment<FragmentHomeBinding>() {
    /**
     * Bottom system-bar inset plus smallDimen, stored by the insets listener and used as the batch
     * container's bottom padding.
     */
    private var insetBottom: Int = 0

    /**
     * Scoped to the activity, so the selection, filter and folder outlive this fragment's view
     * while the user visits other screens.
     */
    private val viewModel by activityViewModels<HomeViewModel>()
    private val adapter by autoClearedAdapter { MediaAdapter() }
    /**
     * Lazy, so the dimension is resolved on first use rather than when the fragment is
     * constructed.
     */
    private val smallDimen by lazy { getDimenInPixel(R.dimen.dimen_small) }
    /**
     * Limits the automatic storage request to one launch per fragment instance. onResume runs
     * again after the system dialog closes, so after a denial it would otherwise relaunch the
     * request on every resume.
     */
    private var isStorageRequested = false

    // Request permissions
    private val requestStoragePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        if (permissions.values.all { it }) {
            // Reached only when every requested permission is granted; a single denial leaves the
            // media unloaded with no message. Media location is requested before the view model
            // starts loading.
            checkMediaLocationPermission()
            viewModel.onStoragePermissionGranted()
        }
    }

    /**
     * The camera screen needs both CAMERA and RECORD_AUDIO; if either is denied, nothing happens.
     */
    private val requestCameraPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { permissions ->
        if (permissions.values.all { it }) {
            navigate(HomeFragmentDirections.actionCamera())
        }
    }

    /**
     * The result is ignored, so loading continues whether or not media location is granted.
     */
    private val requestMediaLocationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    /**
     * URIs that MediaUtils.fetchInfo cannot resolve are dropped. For example, three picked files
     * with one unresolved give a two-item batch preview. A cancelled picker yields an empty list,
     * so no navigation happens.
     */
    private val requestFilePicker = registerForActivityResult(
        ActivityResultContracts.GetMultipleContents(),
    ) { contents ->
        val media = contents.mapNotNull { MediaUtils.fetchInfo(requireContext(), it) }.toTypedArray()
        if (media.isNotEmpty()) {
            onPreviewBatch(media)
        }
    }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentHomeBinding {
        return FragmentHomeBinding.inflate(inflater, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a permission granted in system settings is picked up when
        // the user returns.
        onCheckStoragePermissions()
    }

    override fun setupViews() = binding.run {
        // The view model observes this fragment's lifecycle directly.
        lifecycle.addObserver(viewModel)
        // The transition is installed on a posted runnable, after the current layout pass. Its
        // CHANGING type lets bound changes, such as moving the batch container, animate.
        root.post {
            val transition = LayoutTransition()
            transition.enableTransitionType(LayoutTransition.CHANGING)
            root.layoutTransition = transition
        }
        setupRecyclerView()
        setupHeaderControl()
        setupFooterControl()
    }

    private fun FragmentHomeBinding.setupHeaderControl() {

        btnFolder.setOnClickListener {
            onSelectFolder()
        }

        btnFiles.setOnClickListener {
            onSelectFiles()
        }

        btnCamera.setOnClickListener {
            onOpenCamera()
        }

        btnBatch.setOnClickListener {
            viewModel.onToggleBatch()
        }

        // The listener also fires for unchecked buttons; only the newly checked one is handled.
        homeFilter.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) {
                val type = when (checkedId) {
                    filterAll.id -> MediaFilterType.ALL
                    filterImages.id -> MediaFilterType.IMAGES
                    filterVideos.id -> MediaFilterType.VIDEOS
                    else -> error("Wrong button id")
                }

                // Free users cannot filter videos. Re-checking All feeds ALL back through this
                // listener, and the return skips onFilterSelect for VIDEOS.
                if (type == MediaFilterType.VIDEOS && isFree) {
                    homeFilter.check(filterAll.id)
                    onShowProDialog(MediaType.VIDEO)
                    return@addOnButtonCheckedListener
                }

                // In batch mode, ALL or VIDEOS shows a snackbar, then re-checks Images after
                // FILTER_DELAY (250 ms). The view model's filter is not changed on that path.
                if ((type == MediaFilterType.ALL || type == MediaFilterType.VIDEOS) &&
                    viewModel.isBatchMode.value == true
                ) {
                    Snackbar.make(snackbarAnchor, R.string.batch_filter_limit, Snackbar.LENGTH_LONG).show()
                    // Batch mode only supports images, so switch the filter back
                    homeFilter.postDelayed(FILTER_DELAY) {
                        homeFilter.check(filterImages.id)
                    }
                } else {
                    viewModel.onFilterSelect(type)
                }
            }
        }
    }

    private fun FragmentHomeBinding.setupFooterControl() {

        // Selecting or deselecting everything is pro-only; free users get the image-limit pro
        // dialog.
        btnSelectAll.setOnClickListener {
            if (isPro) {
                viewModel.onSelectAll()
            } else {
                onShowProDialog(MediaType.IMAGE)
            }
        }

        btnDeselectAll.setOnClickListener {
            if (isPro) {
                viewModel.onDeselectAll()
            } else {
                onShowProDialog(MediaType.IMAGE)
            }
        }

        btnNext.setOnClickListener {
            onBatchNext()
        }
    }

    /**
     * The top inset pads the whole root, while the bottom inset goes only to the batch container.
     * Returning CONSUMED stops children from receiving the insets again.
     */
    override fun setupInsets() = binding.run {
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            root.setPadding(0, insets.top, 0, 0)
            insetBottom = insets.bottom + smallDimen
            batchContainer.updatePadding(bottom = insetBottom)
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setupRecyclerView() = binding.run {
        mediaRv.layoutManager = GridLayoutManager(context, 4)
        mediaRv.adapter = adapter
        mediaRv.addItemDecoration(SpacesItemDecoration(2.px))

        adapter.onItemSelected { media ->

            if (media.isLimited) {
                onShowProDialog(media.type)
                return@onItemSelected
            }

            // Images toggle selection in batch mode and open a single preview otherwise. Videos
            // open the player only when isBatchMode is exactly false, so a null value (no batch
            // state yet) shows the toast, while an image with a null value opens the preview.
            when (media.type) {
                MediaType.IMAGE -> {
                    if (viewModel.isBatchMode.value == true) {
                        viewModel.selectMedia(media)
                    } else {
                        onPreviewSingle(media)
                    }
                }
                MediaType.VIDEO -> {
                    if (viewModel.isBatchMode.value == false) {
                        onPlayer(media)
                    } else {
                        Toast.makeText(
                            requireContext(),
                            "Currently batch mode is only available for photos",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }
        }
    }

    override fun setupObservers() = binding.run {

        // Seeds the view model with the current pro state; later changes arrive through isProLive.
        viewModel.setIsPro(isPro)

        viewModel.media.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }

        viewModel.selectionSize.observe(viewLifecycleOwner) {
            selectionSizeObserver(this, it)
        }

        viewModel.selectedFolder.observe(viewLifecycleOwner) {
            folderObserver(it)
        }

        viewModel.maxSelection.observe(viewLifecycleOwner) {
            maxSelectionObserver(it)
        }

        // Switching batch mode forces the filter to Images or All, and that check runs through the
        // header filter listener. It also flags the All and Videos buttons as activated during
        // batch mode, swaps the button text between Cancel and Batch, and moves the batch
        // container.
        viewModel.isBatchMode.observe(viewLifecycleOwner) { isBatchMode ->
            adapter.setBatch(isBatchMode)

            if (isBatchMode) {
                homeFilter.check(filterImages.id)
            } else {
                homeFilter.check(filterAll.id)
            }

            filterAll.isActivated = isBatchMode
            filterVideos.isActivated = isBatchMode
            btnBatch.setText(if (isBatchMode) R.string.cancel else R.string.batch)
            onShowBatchContainer(isBatchMode)
        }

        billingViewModel.isProLive.observe(viewLifecycleOwner) {
            viewModel.setIsPro(it)
        }
    }

    /**
     * Recomputes the footer button states when pro changes. With no selection value yet, the size
     * counts as 0: deselect-all is off, and select-all is on only for pro. With 512 selected,
     * select-all is off.
     */
    override fun setupProMode(isPro: Boolean) = binding.run {
        Log.d("HomeFragment", "setupProMode: isPro: $isPro")

        // setup views
        proLabel.isGone = isPro

        // update states
        val selectionSize = viewModel.selectionSize.value ?: 0
        btnDeselectAll.isActivated = selectionSize > 0 && isPro
        btnSelectAll.isActivated = selectionSize < 512 && isPro
    }

    /**
     * Loads media when access is already held; otherwise requests it once per fragment instance.
     */
    private fun onCheckStoragePermissions() {
        if (hasPermissions(*storagePermissions)) {
            checkMediaLocationPermission()
            viewModel.onStoragePermissionGranted()
        } else if (!isStorageRequested) {
            isStorageRequested = true
            requestStoragePermissions.launch(storagePermissions)
        }
    }

    /**
     * ACCESS_MEDIA_LOCATION exists only from API 29 (Q), so older devices skip it.
     */
    private fun checkMediaLocationPermission() {
        if (SDK_INT >= Build.VERSION_CODES.Q &&
            !hasPermissions(ACCESS_MEDIA_LOCATION)
        ) {
            requestMediaLocationPermission.launch(ACCESS_MEDIA_LOCATION)
        }
    }

    private fun onSelectFolder() {
        navigate(HomeFragmentDirections.actionSelectFolder())
    }

    private fun onSelectFiles() {
        // Any MIME type is offered; fetchInfo decides which files become media.
        requestFilePicker.launch("*/*")
    }

    private fun onOpenCamera() {
        if (hasPermissions(*cameraPermissions)) {
            navigate(HomeFragmentDirections.actionCamera())
        } else {
            requestCameraPermissions.launch(cameraPermissions)
        }
    }

    private fun onPlayer(media: ItemMedia) {
        // The player receives the URI as a string navigation argument.
        val uri = media.uri.toString()
        navigate(HomeFragmentDirections.actionPlayer(uri))
    }

    private fun onPreviewSingle(media: ItemMedia) {
        // A single image reuses the batch preview with a one-item array.
        val media = arrayOf(media)
        navigate(HomeFragmentDirections.actionBatchPreview(media))
    }

    /**
     * An empty selection does nothing. More than 20 items shows a memory warning first, so 21
     * items warn while 20 go straight to the preview.
     */
    private fun onBatchNext() {
        val items = viewModel.getSelectedItems()
        if (items.isEmpty()) {
            return
        }

        if (items.size > 20) {
            onShowMemoryWarning(items)
        } else {
            onPreviewBatch(items)
        }
    }

    /**
     * The dialog title depends on the media type that hit the limit.
     */
    private fun onShowProDialog(mediaType: MediaType) {
        val title = when (mediaType) {
            MediaType.IMAGE -> R.string.pro_limit_batch
            MediaType.VIDEO -> R.string.pro_limit_video
        }

        val binding = DialogProBinding.inflate(layoutInflater)

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setView(binding.root)

        binding.title.setText(title)

        // The dialog is shown first because the button listeners need its reference to dismiss it.
        val dialog = builder.show()

        binding.btnPro.setOnClickListener {
            dialog.dismiss()
            navigate(AppNavDirections.actionPro())
        }

        binding.btnClose.setOnClickListener { dialog.dismiss() }
    }

    private fun onShowMemoryWarning(items: Array<ItemMedia>) = binding.run {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.batch_memory_warning)
            .setPositiveButton(R.string.ok) { dialog, _ ->
                dialog.dismiss()
            }

        // The preview opens on any dismissal (the OK button, back or an outside tap), so the
        // warning never blocks the batch.
        builder.setOnDismissListener {
            onPreviewBatch(items)
        }

        builder.show()
    }

    private fun onPreviewBatch(items: Array<ItemMedia>) {
        navigate(HomeFragmentDirections.actionBatchPreview(items))
    }

    /**
     * When shown, the container's bottom is tied to the parent's bottom and it sits at the
     * screen's bottom edge. When hidden, its top is tied to the parent's bottom, which places it
     * just below the visible area.
     */
    private fun onShowBatchContainer(isShow: Boolean) = binding.run {
        ConstraintSet().apply {
            clone(root)
            if (isShow) {
                clear(batchContainer.id, ConstraintSet.TOP)
                connect(batchContainer.id, ConstraintSet.BOTTOM, PARENT_ID, ConstraintSet.BOTTOM)
            } else {
                clear(batchContainer.id, ConstraintSet.BOTTOM)
                connect(batchContainer.id, ConstraintSet.TOP, PARENT_ID, ConstraintSet.BOTTOM)
            }

            val value = if (isShow) smallDimen else insetBottom

        }.applyTo(root)
    }

    /**
     * Takes the binding explicitly because it is called from inside an observer lambda. Example:
     * size 3 shows "3" followed by the media_items string.
     */
    private fun selectionSizeObserver(binding: FragmentHomeBinding, size: Int) = with(binding) {
        // The header shows how many items are selected; nothing while the selection is empty.
        mediaItemsCount.text = if (size > 0) "$size ${getString(R.string.media_items)}" else null
        // Same rules as setupProMode, refreshed on every selection change.
        btnDeselectAll.isActivated = size > 0 && isPro
        btnSelectAll.isActivated = size < HomeViewModel.MAX_SELECTION && isPro
    }

    private fun folderObserver(folder: String) {
        // The view model's selected folder name becomes the folder button's label.
        binding.btnFolder.text = folder
    }

    /**
     * Fired as an event by the view model; the value carries nothing, and the snackbar text is
     * fixed.
     */
    private fun maxSelectionObserver(unit: Unit) {
        Snackbar.make(
            binding.snackbarAnchor,
            "You can select up to ${HomeViewModel.MAX_SELECTION} items",
            Snackbar.LENGTH_LONG,
        ).show()
    }

    companion object {
        private const val FILTER_DELAY = 250L

        /**
         * Chosen once from SDK_INT on first use and shared by every instance.
         */
        private val storagePermissions by lazy { storagePermissionsInit() }
        /**
         * Both are required before the camera screen opens.
         */
        private val cameraPermissions = arrayOf(CAMERA, RECORD_AUDIO)

        /**
         * Media read access: per media type from API 33 (Tiramisu), external storage before; below
         * API 29 (Q) saving to the gallery also needs write access.
         */
        private fun storagePermissionsInit(): Array<String> = when {
            SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
            SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(READ_EXTERNAL_STORAGE)
            else -> arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        }
    }
}
