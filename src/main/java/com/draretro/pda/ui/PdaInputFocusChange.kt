/*
 * Handles focus events for a text input, clearing its text when focus first arrives, clearOnFocus
 * is set and the text is non-empty.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

import com.draretro.pda.scan.ScanFocus

internal class PdaInputFocusChange(
    private val clearOnFocus: Boolean,
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val focusedState: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(st: FocusState) {
        // Only clear when focus is newly gained, not on every focus event
        val gained = st.isFocused && !focusedState.value
        focusedState.value = st.isFocused
        if (st.isFocused) {
            ScanFocus.touchKey()
            if (gained && clearOnFocus && value.isNotEmpty()) {
                onValueChange("")
            }
        }
    }
}
