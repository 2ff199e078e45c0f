/*
 * Wraps a MutableState so that calling it with text replaces the stored note.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class StocktakeNoteUpdate(
    private val note: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        note.value = value
    }
}
