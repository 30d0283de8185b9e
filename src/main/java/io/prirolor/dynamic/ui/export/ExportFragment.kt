/*
 * Shows the items passed in through navigation arguments as a selectable list and lets the user
 * save or share the selected ones. Button taps go to ExportViewModel. The fragment redraws from
 * its exportInfo LiveData, whose status (LOADING, PENDING, EXPORTING or SUCCEED) decides which of
 * the buttons, progress text and loader are shown. When an export succeeds, SHARE mode opens the
 * system chooser with the view model's share URIs and SAVE mode shows a dialog. The fragment also
 * observes its own lifecycle so that pausing in SHARE mode clears the export, and it keeps the
 * screen on from view setup until onDestroyView.
 */
package io.prirolor.dynamic.ui.export

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.fragment.navArgs
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.R
import io.prirolor.dynamic.core.BaseFragment
import io.prirolor.dynamic.databinding.DialogBatchSavedBinding
import io.prirolor.dynamic.databinding.FragmentExportBinding
import io.prirolor.dynamic.ktx.navigate
import io.prirolor.dynamic.ui.export.model.ExportMode
import io.prirolor.dynamic.ui.export.model.ExportStatus
import io.prirolor.dynamic.ui.home.HomeViewModel
import io.prirolor.dynamic.utils.autoClearedAdapter
import io.prirolor.dynamic.utils.ktx.px
import io.prirolor.dynamic.utils.recyclerview.SpacesItemDecoration

@AndroidEntryPoint(BaseFragment::class)
class ExportFragment : Hilt_ExportFragment<FragmentExportBinding>(), DefaultLifecycleObserver {
    private val safeArgs by navArgs<ExportFragmentArgs>()
    private val viewModel by viewModels<ExportViewModel>()
    /**
     * Activity scoped, so the selection cleared after saving is the one held by the home screen's
     * view model.
     */
    private val homeViewModel by activityViewModels<HomeViewModel>()
    private val adapter by autoClearedAdapter { ExportAdapter() }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentExportBinding {
        return FragmentExportBinding.inflate(inflater, container, false)
    }

    override fun setupViews() = binding.run {
        saveRv.adapter = adapter
        saveRv.addItemDecoration(SpacesItemDecoration(8.px))
        // With no item animator, the per-row notifyItemChanged calls driven by notifyIndex redraw
        // rows without change animations.
        saveRv.itemAnimator = null
        adapter.onSelect {
            viewModel.select(it)
        }
        btnSelectToggle.setOnClickListener { viewModel.onToggleSelect() }
        btnSave.setOnClickListener { viewModel.onExport() }
        // With no share URIs yet, the view model is asked to share, and the chooser opens later
        // from the SUCCEED branch. If URIs are already there from an earlier export, the chooser
        // opens straight away.
        btnShare.setOnClickListener {
            if (viewModel.getShareUriList().isEmpty()) {
                viewModel.onShare()
            } else {
                onShareSheet()
            }
        }
        // 导出过程中保持屏幕常亮
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Registering the fragment itself sends its onPause to the DefaultLifecycleObserver
        // override below. This uses the fragment lifecycle, not the view lifecycle.
        lifecycle.addObserver(this@ExportFragment)
        Unit
    }

    override fun setupObservers() {
        lifecycle.addObserver(viewModel)
        // The navigation items reach the view model only here, after it was added as a lifecycle
        // observer.
        viewModel.submitItems(safeArgs.items)
        viewModel.list.observe(viewLifecycleOwner) { adapter.submitList(it) }
        viewModel.notifyIndex.observe(viewLifecycleOwner) {
            // An index of -1 refreshes every row, and any other value refreshes only that
            // position.
            if (it == -1) {
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            } else {
                adapter.notifyItemChanged(it)
            }
        }
        viewModel.exportInfo.observe(viewLifecycleOwner) {
            Log.d("ExportFragment", "setupObservers: exportInfo:$it")
            // Selection is locked while loading or exporting, so the selected set cannot change
            // during an export.
            val enableSelect =
                it.status != ExportStatus.LOADING && it.status != ExportStatus.EXPORTING
            binding.btnSelectToggle.isEnabled = enableSelect
            adapter.enableSelect(enableSelect)
            when (it.status) {
                ExportStatus.LOADING -> {
                    binding.exportInfo.setText(R.string.export_pending)
                    binding.btnGroup.visibility = View.GONE
                    binding.exportInfo.visibility = View.VISIBLE
                    binding.exportLoader.visibility = View.VISIBLE
                }
                ExportStatus.PENDING -> {
                    // The toggle reads "deselect all" once anything is selected, otherwise "select
                    // all".
                    binding.btnSelectToggle.setText(
                        if (it.selected > 0) R.string.deselect_all
                        else R.string.select_all
                    )
                    binding.exportInfo.text = null
                    binding.btnGroup.visibility = View.VISIBLE
                    binding.btnSave.isEnabled = it.selected > 0
                    binding.btnShare.isEnabled = it.selected > 0
                    binding.exportInfo.visibility = View.GONE
                    binding.exportLoader.visibility = View.GONE
                }
                ExportStatus.EXPORTING -> {
                    // exported counts finished items, so adding one shows the item in progress:
                    // exported 2 of selected 5 gives "3/5".
                    val progress = "${it.exported + 1}/${it.selected}"
                    binding.exportInfo.text = when (it.mode) {
                        ExportMode.SAVE -> getString(R.string.export_items_saving, progress)
                        ExportMode.SHARE -> getString(R.string.export_items_sharing, progress)
                        ExportMode.NONE -> null
                    }
                    binding.btnGroup.visibility = View.GONE
                    binding.exportInfo.visibility = View.VISIBLE
                    binding.exportLoader.visibility = View.VISIBLE
                }
                ExportStatus.SUCCEED -> {
                    binding.btnSelectToggle.setText(R.string.select_all)
                    binding.exportInfo.text = null
                    // SHARE opens the chooser, SAVE shows the saved dialog, and NONE does neither.
                    when (it.mode) {
                        ExportMode.SHARE -> {
                            onShareSheet()
                        }
                        ExportMode.SAVE -> {
                            onBatchSaved()
                        }
                        else -> Unit
                    }
                    binding.btnGroup.visibility = View.VISIBLE
                    binding.btnSave.isEnabled = it.selected > 0
                    binding.btnShare.isEnabled = it.selected > 0
                    binding.exportInfo.visibility = View.GONE
                    binding.exportLoader.visibility = View.GONE
                }
                else -> Unit
            }
        }
    }

    // 保存完毕后提示用户去看
    private fun onBatchSaved() {
        val dialogBinding = DialogBatchSavedBinding.inflate(layoutInflater)
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(dialogBinding.root)
            .show()
        // Every way of closing the dialog passes through dismissal, so clearing the home selection
        // and the export runs in each case, including back press and tapping outside.
        dialog.setOnDismissListener {
            homeViewModel.onClearSelection()
            viewModel.onClearExport()
        }
        dialogBinding.btnClose.setOnClickListener {
            dialog.dismiss()
        }
        dialogBinding.btnHome.setOnClickListener {
            dialog.dismiss()
            // The dialog is dismissed first, so its cleanup runs before navigating home.
            navigate(ExportFragmentDirections.actionHome())
        }
    }

    // 启动系统分享
    private fun onShareSheet() {
        val shareUriList = viewModel.getShareUriList()
        // With nothing to share, no chooser is started.
        if (shareUriList.isEmpty()) return
        // putParcelableArrayListExtra takes an ArrayList, so the list is copied into one.
        val uris = ArrayList<Uri>(shareUriList)
        var intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        intent.type = "image/*"
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // Each URI is also granted to the system "android" package, so the chooser, which runs
        // there, can read them.
        shareUriList.forEach {
            requireContext().grantUriPermission("android", it, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The read grant and NO_HISTORY flags sit on the inner intent, which the chooser wraps.
        intent = Intent.createChooser(intent, getString(R.string.share))
        startActivity(intent)
    }

    override fun onDestroyView() {
        // This clears the keep-screen-on flag added in setupViews. It is cleared before super, so
        // the activity window no longer keeps the screen on after this view is gone.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroyView()
    }

    override fun onPause(owner: LifecycleOwner) {
        // Opening the chooser pauses this fragment, so a share export is cleared at that point. A
        // save export is cleared instead when its dialog is dismissed.
        if (viewModel.exportInfo.value?.mode == ExportMode.SHARE) {
            viewModel.onClearExport()
        }
    }
}
