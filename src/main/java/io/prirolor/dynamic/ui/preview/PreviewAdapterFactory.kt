/*
 * A stateless factory that builds a new PreviewAdapter on every call.
 */
package io.prirolor.dynamic.ui.preview

import io.prirolor.dynamic.ui.preview.adapter.PreviewAdapter

private object PreviewAdapterFactory : () -> PreviewAdapter {
    override fun invoke() = PreviewAdapter()
}
