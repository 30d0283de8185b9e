/*
 * Declares an empty class that holds no state and has no methods.
 */
package io.prirolor.eglx.egl.config

class NoConfig
