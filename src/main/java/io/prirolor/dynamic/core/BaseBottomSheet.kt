/*
 * A bottom-sheet dialog base that inflates a subclass-supplied ViewBinding and holds it only until
 * onDestroyView. Once the view exists, it turns off the sheet's shape animations and then calls
 * the setupViews and setupObservers hooks.
 */
package io.prirolor.dynamic.core

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheet<VB : ViewBinding> : BottomSheetDialogFragment() {

    /**
     * Throws IllegalStateException if read before onCreateView or after onDestroyView.
     */
    protected val binding: VB get() = checkNotNull(bindingHolder)
    private var bindingHolder: VB? = null

    abstract fun createBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): VB

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        bindingHolder = createBinding(inflater, container)
        return this.binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        disableShapeAnimation()
        setupViews()
        setupObservers()
    }

    @SuppressLint("RestrictedApi")
    private fun disableShapeAnimation() {
        // If the dialog is not a BottomSheetDialog, the cast fails and the error is only logged.
        try {
            (dialog as BottomSheetDialog).behavior.disableShapeAnimations()
        } catch (ex: Exception) {
            Log.e("BaseBottomSheet", "disableShapeAnimation Exception:", ex)
        }
    }

    override fun onDestroyView() {
        // Cleared before super, so no view references outlive the destroyed view.
        bindingHolder = null
        super.onDestroyView()
    }

    open fun setupViews() {}
    open fun setupObservers() {}
}
