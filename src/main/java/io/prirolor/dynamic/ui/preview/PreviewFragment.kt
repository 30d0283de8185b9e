/*
 * Shows the media passed in through navigation arguments as swipeable full-size pages with a
 * thumbnail strip, and wires five tuning panels (auto, tools, beautify, looks, finish) to their
 * view models. Setup builds the pager and panels, then, after the first layout pass, hands the
 * item list and the measured pager size to PreviewViewModel. That view model publishes the
 * processed list, change and removal indices, export info and share URIs, and the observers apply
 * these to both adapters. BatchViewModel separately supplies presets, groups, params and strengths
 * to the panels, and it receives their callbacks. The local items list is shared by the pager
 * callbacks, the navigation actions and the deletion path, so it must stay in step with the
 * adapters.
 */
package io.prirolor.dynamic.ui.preview

import android.animation.LayoutTransition
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.children
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.DialogExportBinding
import io.prirolor.dynamic.databinding.DialogProBinding
import io.prirolor.dynamic.databinding.DialogSyncBinding
import io.prirolor.dynamic.databinding.FragmentPreviewBinding
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.model.ItemMedia
import io.prirolor.dynamic.model.TuneType
import io.prirolor.dynamic.ui.preview.adapter.ItemsAdapter
import io.prirolor.dynamic.ui.preview.adapter.PreviewAdapter
import io.prirolor.dynamic.ui.preview.scene.SceneViewModel

@AndroidEntryPoint(BaseFragment::class)
class PreviewFragment : Hilt_PreviewFragment<FragmentPreviewBinding>() {

    private val safeArgs: PreviewFragmentArgs by navArgs()

    internal val viewModel: PreviewViewModel by viewModels()

    private val adapter: PreviewAdapter by lazy { PreviewAdapter() }
    private val itemsAdapter: ItemsAdapter by lazy { ItemsAdapter() }

    private val sceneViewModel: SceneViewModel by viewModels()
    private val batchViewModel: BatchViewModel by viewModels()

    /**
     * Lazy mutable copy of the navigation argument array, so deletions can remove entries. Pager
     * positions index straight into it.
     */
    private val items: MutableList<ItemMedia> by lazy { safeArgs.items.toMutableList() }

    /**
     * Recomputed on every read, so it turns false once deletions leave one item; for example, 2
     * items minus 1 deletion leaves size 1, which is not batch.
     */
    private val isBatchMode get() = items.size > 1

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        FragmentPreviewBinding.inflate(inflater, container, false)

    /**
     * Each setup step only registers observers and listeners; nothing is processed until the
     * posted block below runs.
     */
    override fun setupViews(): Unit = with(binding) {
        setupPager()
        setupControl()
        setupAuto()
        setupTools()
        setupBeautify()
        setupLooks()
        setupFinishing()
        setupBatchControl()

        // The pager reports a width and height of zero until it is laid out, so posting defers
        // setBatch until a real size exists. The CHANGING layout transition is installed in the
        // same deferred block and animates later visibility changes under root.
        binding.previewPager.post {
            val lt = LayoutTransition()
            lt.enableTransitionType(LayoutTransition.CHANGING)
            root.layoutTransition = lt
            viewModel.setBatch(items, Size(previewPager.width, previewPager.height))
        }
    }

    /**
     * Runs once at setup and hides the whole batch bar for a single item. updateBatchControl
     * instead keeps the bar and only disables prev/next after deletions.
     */
    private fun FragmentPreviewBinding.setupBatchControl() {
        batchControl.isVisible = isBatchMode
        autoView.setIsBatch(isBatchMode)
        if (itemsRv.isVisible && !isBatchMode) itemsRv.isGone = true
    }

    private fun FragmentPreviewBinding.updateBatchControl() {
        btnPrev.isEnabled = isBatchMode
        btnNext.isEnabled = isBatchMode
        autoView.enableBatch(isBatchMode)
        if (itemsRv.isVisible && !isBatchMode) itemsRv.isGone = true
    }

    private fun FragmentPreviewBinding.setupControl() {
        tuneTabs.onTypeSelected { type -> onTuneSelected(type) }
        btnReset.setOnClickListener { viewModel.onAuto() }
        btnExport.setOnClickListener { onExport() }
    }

    /**
     * Each observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed.
     */
    override fun setupObservers() = with(binding) {
        viewModel.result.observe(viewLifecycleOwner) { items ->
            adapter.submitList(items) {
                // Guards against a list that shrank below the current page; for example,
                // currentItem 3 with 3 items gives lastIndex 2, so the rebind is skipped.
                if (previewPager.currentItem <= items.lastIndex)
                    adapter.notifyItemChanged(previewPager.currentItem)
            }
            itemsAdapter.submitList(items)
        }
        // Built once and reused for every selected-image emission, while ActiveGroupsObserver
        // below is rebuilt for each emission.
        val detectionVisibility = DetectionVisibilityObserver(binding)
        viewModel.selectedImage.observe(viewLifecycleOwner) { item ->
            detectionVisibility(item)
        }
        // An index of -1 refreshes every page; any other value refreshes one page and must not be
        // null. The thumbnail strip is always refreshed in full so its selection state redraws.
        viewModel.notifyIndex.observe(viewLifecycleOwner) { index ->
            if (index == -1)
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            else
                adapter.notifyItemChanged(index!!)

            itemsAdapter.notifyItemRangeChanged(0, itemsAdapter.itemCount)
        }
        // Removal indices come from the view model after a strip delete; onDeleteImage ignores -1.
        viewModel.removeIndex.observe(viewLifecycleOwner) { index -> onDeleteImage(index!!) }
        viewModel.activeTunes.observe(viewLifecycleOwner) { tunes ->
            tuneTabs.setActiveTunes(tunes)
        }
        viewModel.activeGroups.observe(viewLifecycleOwner) { groupSet ->
            ActiveGroupsObserver(binding)(groupSet)
        }
        viewModel.showAutoBtn.observe(viewLifecycleOwner) { show ->
            btnReset.isVisible = show
        }
        viewModel.imageInfo.observe(viewLifecycleOwner) { imageInfo ->
            if (imageInfo != null) {
                ExportInfoObserver(binding, this@PreviewFragment)(imageInfo)
                // Export is hidden when either side exceeds 4096 px; for example, 5000x3000 hides
                // it and 4096x4096 keeps it. The toast wording differs between batch and single
                // mode, and a null info shows the button again.
                btnExport.isVisible = if (imageInfo.media.size.width > 4096 || imageInfo.media.size.height > 4096) {
                    if (isBatchMode)
                        Toast.makeText(
                            requireContext(),
                            R.string.image_too_large_skip,
                            Toast.LENGTH_SHORT
                        ).show()
                    else
                        Toast.makeText(
                            requireContext(),
                            R.string.image_too_large,
                            Toast.LENGTH_SHORT
                        ).show()
                    false
                } else {
                    true
                }
            } else {
                btnExport.isVisible = true
            }
        }
        // Each emitted URI opens the system share chooser, and the value must not be null.
        viewModel.shareUri.observe(viewLifecycleOwner) { uri -> onShareSheet(uri!!) }
    }

    private fun FragmentPreviewBinding.setupPager() {
        previewPager.adapter = adapter
        // ViewPager2's first child is its internal RecyclerView. Removing its item animator makes
        // notifyItemChanged rebind pages without a change animation.
        previewPager.getChildAt(0).apply {
            this as RecyclerView
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
        }

        // The counter is 1-based and shows "1/n" before any page callback fires.
        previewIndex.text = "1/" + items.size
        previewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Selects the matching entry from the local list, so position must be below
            // items.size, and moves the view model's focus to that URI.
            override fun onPageSelected(position: Int) {
                previewIndex.text = "${position + 1}/${items.size}"
                val item = items[position]
                viewModel.onFocus(item.uri)

                // Adapter notifications are deferred to a later message, outside the page-change
                // callback, and the strip's highlighted thumbnail follows the page.
                previewPager.post {

                    adapter.notifyItemChanged(position)
                    itemsAdapter.setSelected(position)
                    itemsAdapter.notifyItemRangeChanged(0, itemsAdapter.itemCount)
                }
            }
        })
        btnPrev.setOnClickListener {
            // Both buttons clamp to the list bounds, so pressing them at either end does nothing.
            val index = previewPager.currentItem - 1
            if (index >= 0) previewPager.setCurrentItem(index, true)
        }
        btnNext.setOnClickListener {
            val index = previewPager.currentItem + 1
            if (index <= items.lastIndex) previewPager.setCurrentItem(index, true)
        }

        itemsRv.adapter = itemsAdapter
        // A strip delete only informs the view model. The local list and adapters change later,
        // when removeIndex is emitted.
        itemsAdapter.onDelete(viewModel::onDelete)
        // Picking a thumbnail jumps to that page and closes the strip.
        itemsAdapter.onSelect { index ->
            previewPager.setCurrentItem(index, true)
            itemsRv.isGone = true
        }
    }

    private fun FragmentPreviewBinding.setupAuto() {
        viewModel.params.observe(viewLifecycleOwner) { autoParams ->
            AutoParamListener(this)(autoParams)
        }
        autoView.onAiStrengthChange(sceneViewModel::onAiStrengthChange)
        autoView.onSelectScene {
            // The scene screen takes the current page's URI from the local list, while crop uses
            // BatchViewModel's selection and does nothing when it is null.
            val uri = items[previewPager.currentItem].uri.toString()
            navigate(PreviewFragmentDirections.actionScene(uri))
        }
        autoView.onCropAction {
            val uri = batchViewModel.selectedUri?.toString() ?: return@onCropAction
            navigate(PreviewFragmentDirections.actionCrop(uri))
        }
        autoView.onSyncAction { onSync() }
        autoView.onItemsAction {
            // Toggles the strip and the matching button state. Opening it also hides
            // detectionContainer, which stays hidden until something else shows it.
            val isShown = !itemsRv.isVisible
            itemsRv.isVisible = isShown
            autoView.activateItems(isShown)
            if (isShown) {
                detectionContainer.isGone = true
            }
        }
    }

    private fun FragmentPreviewBinding.setupTools() {
        // Same pattern as the other panels: LiveData feeds the view's setters, and the view's
        // callbacks go to BatchViewModel methods or the pro dialog.
        batchViewModel.toolsGroups.observe(viewLifecycleOwner) { groups ->
            toolsView.setGroups(groups)
        }
        batchViewModel.toolsParams.observe(viewLifecycleOwner) { tools ->
            toolsView.setParams(tools)
        }
        batchViewModel.toolsParamStrength.observe(viewLifecycleOwner) { strength ->
            toolsView.setParamStrength(strength)
        }

        toolsView.onGroupSelected(batchViewModel::setToolsGroup)
        toolsView.onStrengthChanged(batchViewModel::setToolsParamStrength)
        toolsView.onSelectChange(batchViewModel::selectToolsParam)
        toolsView.onProPrompt { onShowProDialog() }
    }

    private fun FragmentPreviewBinding.setupBeautify() {
        batchViewModel.beautifyPresets.observe(viewLifecycleOwner) { presets ->
            beautifyView.setPresets(presets)
        }
        batchViewModel.beautifyGroups.observe(viewLifecycleOwner) { groups ->
            beautifyView.setGroups(groups)
        }
        batchViewModel.beautifyParams.observe(viewLifecycleOwner) { params ->
            beautifyView.setParams(params)
        }
        batchViewModel.beautifyStrength.observe(viewLifecycleOwner) { strength ->
            beautifyView.setParamStrength(strength)
        }

        beautifyView.onPresetSelected(batchViewModel::setBeautifyPreset)
        // Adjust mode can overlay the tune tab bar through onHideTuneBar.
        beautifyView.onAdjustVisibility { show -> onHideTuneBar(show) }
        beautifyView.onPresetAdjust(batchViewModel::onAdjustPreset)
        beautifyView.onPresetAdjustCancel(batchViewModel::onAdjustCancel)

        beautifyView.onGroupSelected(batchViewModel::setBeautifyGroup)
        beautifyView.onParamSelected(batchViewModel::selectBeautifyParam)
        beautifyView.onStrengthChanged(batchViewModel::setBeautifyParamStrength)
        beautifyView.onProPrompt { onShowProDialog() }
    }

    private fun FragmentPreviewBinding.setupLooks() {
        batchViewModel.looksPresets.observe(viewLifecycleOwner) { presets ->
            looksView.setPresets(presets)
        }
        batchViewModel.looksGroups.observe(viewLifecycleOwner) { groups ->
            looksView.setGroups(groups)
        }
        batchViewModel.looksParams.observe(viewLifecycleOwner) { params ->
            looksView.setParams(params)
        }
        batchViewModel.looksStrength.observe(viewLifecycleOwner) { strength ->
            looksView.setParamStrength(strength)
        }

        looksView.onPresetSelected(batchViewModel::setLooksPreset)
        looksView.onGroupSelected(batchViewModel::setLooksGroup)
        // Shares onAdjustPreset and onAdjustCancel with beautify, so BatchViewModel tells the two
        // apart by its own state.
        looksView.onAdjustVisibility { show -> onHideTuneBar(show) }
        looksView.onPresetAdjust(batchViewModel::onAdjustPreset)
        looksView.onPresetAdjustCancel(batchViewModel::onAdjustCancel)
        looksView.onParamSelected(batchViewModel::selectLooksParam)
        looksView.onStrengthChange(batchViewModel::setLooksParamStrength)
        looksView.onProPrompt { onShowProDialog() }
    }

    private fun FragmentPreviewBinding.setupFinishing() {
        batchViewModel.finishingParams.observe(viewLifecycleOwner) { finishParams ->
            finishView.setParams(finishParams)
        }
        batchViewModel.finishingStrength.observe(viewLifecycleOwner) { strength ->
            finishView.setParamStrength(strength)
        }

        finishView.onSelectChange(batchViewModel::selectFinishingParam)
        finishView.onStrengthChanged(batchViewModel::setFinishingParamStrength)
        finishView.onProPrompt { onShowProDialog() }
    }

    /**
     * Forwards the pro flag to the four parameter panels; autoView receives none.
     */
    override fun setupProMode(isPro: Boolean) = with(binding) {
        toolsView.setPro(isPro)
        beautifyView.setIsPro(isPro)
        looksView.setIsPro(isPro)
        finishView.setIsPro(isPro)
    }

    /**
     * The entry is removed from items before notifying, so both adapters see a count that matches
     * their new size. For example, 3 items minus index 1 leaves "k/2", and batch mode stays on
     * until one item remains.
     */
    private fun onDeleteImage(index: Int): Unit = with(binding) {
        if (index == -1) return
        items.removeAt(index)
        itemsAdapter.notifyItemRemoved(index)
        adapter.notifyItemRemoved(index)
        previewIndex.text = "${previewPager.currentItem + 1}/${items.size}"
        if (!isBatchMode) updateBatchControl()
    }

    private fun onShowProDialog() {
        // The view is inflated first so the dialog can be built around it. Both buttons close it,
        // and upgrade also navigates to the pro screen.
        val binding = DialogProBinding.inflate(layoutInflater)
        val dialog =
            MaterialAlertDialogBuilder(requireContext()).setView(binding.root).show()
        binding.title.setText(R.string.pro_limit_preview)
        binding.btnPro.setOnClickListener {
            dialog.dismiss()
            navigate(AppNavDirections.actionPro())
        }
        binding.btnClose.setOnClickListener { dialog.dismiss() }

    }

    /**
     * Batch mode passes every remaining item to the export screen. Single mode offers a sheet
     * where save gets the whole list and share gets the first item.
     */
    private fun onExport() {
        if (isBatchMode) {
            val medias = items.toTypedArray()
            navigate(PreviewFragmentDirections.actionExport(medias))
        } else {
            val dialog = BottomSheetDialog(requireContext())
            val binding = DialogExportBinding.inflate(layoutInflater)
            dialog.setContentView(binding.root)
            binding.btnSave.setOnClickListener {
                viewModel.onSave(items)
                dialog.dismiss()
            }
            binding.btnShare.setOnClickListener {
                viewModel.onShare(items.first())
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    private fun FragmentPreviewBinding.onSync() {
        val dialog = BottomSheetDialog(requireContext())
        val binding = DialogSyncBinding.inflate(layoutInflater)
        dialog.setContentView(binding.root)
        binding.btnSyncAll.setOnClickListener {
            viewModel.onSyncAll()
            dialog.dismiss()
        }
        binding.btnSyncForward.setOnClickListener {
            viewModel.onSyncForward()
            dialog.dismiss()
        }
        // Sync-forward needs a page after the current one; for example, 3 items with currentItem 2
        // gives 2 >= 3, which disables it.
        binding.btnSyncForward.isEnabled =
            items.lastIndex >= previewPager.currentItem + 1

        dialog.show()
    }

    /**
     * Registered as a property initializer, so registration happens during construction, as the
     * Activity Result API requires before the fragment is created.
     */
    private val browseRequest = registerForActivityResult(
        StartActivityForResult()
    ) { result ->
        val uri = result.data?.data
        Log.d("PreviewFragment", "browseRequest: result: ${
            when (result.resultCode) {
                RESULT_CANCELED -> "RESULT_CANCELED"
                RESULT_OK -> "RESULT_OK"
                else -> "Code: ${result.resultCode}"
            }
        } uri: $uri")
        if (result.resultCode == RESULT_OK && uri != null) {
            // Taking persistable read/write permission keeps access to the chosen tree after the
            // process restarts.
            requireContext().contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            val outputFolder = DocumentFile.fromTreeUri(requireContext(), uri)
            Log.d("PreviewFragment", "browseRequest: outputFolder: $outputFolder")
            // fromTreeUri returns null when the tree cannot be opened, which ends handling here.
            if (outputFolder == null) return@registerForActivityResult
            val outputFile = outputFolder.createFile("image/jpg", "Radiant_Photo.jpg")
            Log.d("PreviewFragment", "browseRequest: outputFile: $outputFile")
        }
    }

    /**
     * The chooser wraps a SEND intent that grants read access to whichever app receives the
     * stream.
     */
    private fun onShareSheet(uri: Uri) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.type = "image/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        val shareVia = getString(R.string.share)
        val shareIntent = Intent.createChooser(intent, shareVia)
        // Also grants read access to the "android" package, which hosts the system chooser UI.
        requireContext().grantUriPermission("android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(shareIntent)
    }

    /**
     * Opens a folder-tree picker; the result is handled by browseRequest.
     */
    private fun onInternalStorage() {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/jpg")
            .putExtra(Intent.EXTRA_TITLE, "Radiant_Photo.jpg")
        val browseIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        Log.d("PreviewFragment", "onInternalStorage: ")
        browseRequest.launch(browseIntent)
    }

    /**
     * Hides every panel, then shows only the one for the chosen type, so other TuneType values
     * leave none visible. The reset button takes the last showAutoBtn value, and the strip is
     * always closed.
     */
    internal fun onTuneSelected(type: TuneType) = with(binding) {
        controlsContainer.children.forEach { it.isGone = true }

        // The reset button state is restored from the last value seen.
        binding.btnReset.isVisible =
            viewModel.showAutoBtn.value == true

        when (type) {
            TuneType.AUTO -> {
                autoView.isVisible = true
            }
            TuneType.TOOLS -> {
                toolsView.isVisible = true
            }
            TuneType.BEAUTIFY -> {
                beautifyView.isVisible = true
            }
            TuneType.LOOKS -> {
                looksView.isVisible = true
            }
            TuneType.FINISH -> {
                finishView.isVisible = true
            }
            else -> {}
        }
        binding.itemsRv.isGone = true
        binding.autoView.activateItems(false)
    }

    /**
     * Clones root's current constraints so only the controls' bottom anchor changes. With overlay
     * true the controls reach the parent bottom over the tab bar, otherwise they sit above
     * tuneTabs.
     */
    internal fun onHideTuneBar(overlay: Boolean) = with(binding) {
        val cs = ConstraintSet()
        cs.clone(root)
        if (overlay)
            cs.connect(
                controlsContainer.id,
                ConstraintSet.BOTTOM,
                ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM
            )
        else cs.connect(
            controlsContainer.id,
            ConstraintSet.BOTTOM,
            tuneTabs.id,
            ConstraintSet.TOP
        )
        cs.applyTo(root)
    }
}
