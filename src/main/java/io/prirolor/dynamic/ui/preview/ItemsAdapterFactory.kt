/*
 * A stateless factory that builds a new ItemsAdapter on every call.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.ui.preview.adapter.ItemsAdapter

private object ItemsAdapterFactory : () -> ItemsAdapter {
    override fun invoke() = ItemsAdapter()
}
