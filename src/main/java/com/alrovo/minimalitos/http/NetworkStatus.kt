/*
 * Keeps one app-wide unstable-network flag, false at start, which callers update and observers
 * collect read-only.
 */
package com.alrovo.minimalitos.http

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object NetworkStatus {

    private val _unstable = MutableStateFlow(false)
    val unstable: StateFlow<Boolean> = _unstable.asStateFlow()

    /**
     * StateFlow ignores a write equal to the current value, so collectors see only changes.
     */
    fun setUnstable(value: Boolean) {
        _unstable.value = value
    }
}
