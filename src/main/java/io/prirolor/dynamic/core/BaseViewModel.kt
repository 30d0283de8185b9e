/*
 * Gives the repository this view model's scope at construction, so its work ends when the view
 * model is cleared.
 */
package io.prirolor.dynamic.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

abstract class BaseViewModel(
    repository: BaseRepository,
) : ViewModel() {

    init {
        repository.initScope(viewModelScope)
    }
}
