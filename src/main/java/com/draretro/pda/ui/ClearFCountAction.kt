/*
 * Callable that empties the count text held in shared Compose state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class ClearFCountAction(
    private val fCountState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        fCountState.value = ""
    }
}
