/*
 * Keys a gallery item by its Uri string, so items with equal uris share a key.
 */
package io.prirolor.dynamic.model

val ItemGallery.key: String get() = uri.toString()
