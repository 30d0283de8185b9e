/*
 * Holds a coroutine scope that a view model supplies through initScope; reading it earlier throws.
 */
package io.prirolor.dynamic.core

import kotlinx.coroutines.CoroutineScope

abstract class BaseRepository {

    protected lateinit var viewModelScope: CoroutineScope

    fun initScope(viewModelScope: CoroutineScope) {
        this.viewModelScope = viewModelScope
    }
}
