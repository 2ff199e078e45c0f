/*
 * Callback that writes each typed search keyword into the shared state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

// Stores the typed search keyword.
internal class CatPickerKeywordAction(private val kw: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(it: String) {
        kw.value = it
    }
}
