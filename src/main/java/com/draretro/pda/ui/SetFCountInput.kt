/*
 * Callable that writes each new text-field value into the count state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetFCountInput(
    private val fCountState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fCountState.value = it
    }
}
