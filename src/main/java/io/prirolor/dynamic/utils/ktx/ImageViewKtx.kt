/*
 * Loads images into an ImageView through Glide, using one gallery drawable as both placeholder and
 * error image, or sets a drawable directly.
 */
package io.prirolor.dynamic.utils.ktx

import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

import com.bumptech.glide.Glide

import io.prirolor.dynamic.R

fun ImageView.glide(path: String?) {
    Glide.with(this)
        .load(path)
        .error(R.drawable.ic_gallery_holder)
        .placeholder(R.drawable.ic_gallery_holder)
        .into(this)
}

/**
 * When placeholder is false, neither the placeholder nor the error drawable is set, so nothing
 * from this file is shown while loading or after a failure.
 */
fun ImageView.glide(uri: Uri, placeholder: Boolean = true) {
    when (placeholder) {
        true -> Glide.with(this)
            .load(uri)
            .error(R.drawable.ic_gallery_holder)
            .placeholder(R.drawable.ic_gallery_holder)
            .into(this)
        else -> Glide.with(this)
            .load(uri)
            .into(this)
    }
}

fun ImageView.loadImage(imgDrawable: Drawable) {
    setImageDrawable(imgDrawable)
}
