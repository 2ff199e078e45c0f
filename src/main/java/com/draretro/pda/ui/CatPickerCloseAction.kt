/*
 * Callable that hides the category picker by setting the shared open flag to false.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

// Closes the category picker.
internal class CatPickerCloseAction(private val open: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        open.value = false
    }
}
