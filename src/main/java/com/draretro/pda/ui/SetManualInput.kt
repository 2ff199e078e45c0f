/*
 * Callable that copies each text-field edit into the manual input state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetManualInput(
    private val manualState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        manualState.value = it
    }
}
