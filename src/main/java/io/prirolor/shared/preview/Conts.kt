/*
 * GL_NOTHING marks "no existing texture"; FLOAT_SIZE is bytes per float.
 */
package io.prirolor.shared.preview

const val GL_NOTHING = -1
const val EGL_IMAGE_CLIENT_VERSION = 3
const val FLOAT_SIZE = 4
