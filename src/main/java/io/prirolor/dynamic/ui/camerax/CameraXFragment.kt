/*
 * Declares an empty class with no members or behaviour of its own.
 */
package io.prirolor.dynamic.ui.camerax

class CameraXFragment
