/*
 * Subclasses AppGlideModule without overriding anything, so Glide's defaults apply.
 */
package io.prirolor.dynamic.di

import com.bumptech.glide.module.AppGlideModule

class GliderApp : AppGlideModule() {
}
