/*
 * Extensions for a TabLayout whose tabs carry a ParamGroup in their tag and have a custom view;
 * they forward selections and show or hide badge and pro-label views inside each tab based on that
 * tag.
 */
package io.prirolor.dynamic.ktx

import android.view.View
import com.google.android.material.tabs.TabLayout
import io.prirolor.dynamic.R
import io.prirolor.dynamic.pfc.params.ParamGroup

/**
 * Only selection is forwarded, so reselecting the current tab does not call listener; each call
 * adds another listener rather than replacing an earlier one.
 */
fun TabLayout.onTabSelected(listener: (TabLayout.Tab) -> Unit) {
    addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
        override fun onTabReselected(tab: TabLayout.Tab) {}
        override fun onTabUnselected(tab: TabLayout.Tab) {}
        override fun onTabSelected(tab: TabLayout.Tab) {
            listener(tab)
        }
    })
}

fun TabLayout.activateTabs(list: List<ParamGroup>) {
    for (index in 0 until tabCount) {
        getTabAt(index)?.let { tab ->
            val tag = tab.tag
            if (tag is ParamGroup) {
                // Tabs without a ParamGroup tag, a custom view or a tab_badge view are left
                // untouched; the badge shows only when list contains the tag, so an empty list
                // hides every badge.
                tab.customView?.findViewById<View>(R.id.tab_badge)?.visibility =
                    if (list.contains(tag)) View.VISIBLE else View.GONE
            }
        }
    }
}

fun TabLayout.setIsPro(isPro: Boolean) {
    for (index in 0 until tabCount) {
        getTabAt(index)?.let { tab ->
            val tag = tab.tag
            if (tag is ParamGroup) {
                // The label is hidden for pro users and for free groups, so it shows only for a
                // non-free group while isPro is false.
                tab.customView?.findViewById<View>(R.id.pro_label)?.let { label ->
                    label.visibility = if (isPro || tag.isFree) View.GONE else View.VISIBLE
                }
            }
        }
    }
}
