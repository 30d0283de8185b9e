/*
 * Declares a private integer constant, JOB_KEY, that is visible only inside this file.
 */
package io.prirolor.dynamic.utils.ktx

private const val JOB_KEY = 74747474
