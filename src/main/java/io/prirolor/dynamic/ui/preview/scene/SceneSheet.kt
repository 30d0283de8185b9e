package io.prirolor.dynamic.ui.preview.scene

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.navArgs
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.core.BaseBottomSheet
import io.prirolor.dynamic.databinding.SheetSceneBinding

/**
 * Lists the AI scenes of the image the editor shows. A pick goes to PerfectlyClear through the
 * view model, and the editor sees it through its own observers, so no result is returned.
 */
@AndroidEntryPoint(BaseBottomSheet::class)
class SceneSheet : Hilt_SceneSheet<SheetSceneBinding>() {

    private val safeArgs: SceneSheetArgs by navArgs()

    private val viewModel: SceneViewModel by viewModels()

    private val adapter: SceneAdapter by lazy { SceneAdapter() }

    override fun createBinding(inflater: LayoutInflater, container: ViewGroup?) =
        SheetSceneBinding.inflate(inflater, container, false)

    override fun setupViews() = with(binding) {
        adapter.setOriginalUri(safeArgs.originalUri)
        // The sheet stays open, so the selection moves on the list as scenes are tried.
        adapter.onSceneSelected(viewModel::onSceneSelected)
        sceneRv.adapter = adapter
        btnSceneAuto.setOnClickListener { viewModel.onSceneAuto(safeArgs.originalUri) }
    }

    override fun setupObservers() {
        viewModel.scenes.observe(viewLifecycleOwner) { items ->
            // scrollPosition is set before the list is posted, so it matches these items.
            adapter.submitList(items) { binding.sceneRv.scrollToPosition(viewModel.scrollPosition) }
        }
        viewModel.showAutoBtn.observe(viewLifecycleOwner) { show ->
            binding.btnSceneAuto.isVisible = show
        }
    }
}
