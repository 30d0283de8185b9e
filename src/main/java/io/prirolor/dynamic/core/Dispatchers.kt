/*
 * Shared dispatchers: main-thread immediate for UI work, and the IO pool for blocking calls.
 */
package io.prirolor.dynamic.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val uiDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate
val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
