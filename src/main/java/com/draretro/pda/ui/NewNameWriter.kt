/*
 * Text-change callback that writes each edit straight into the newName state.
 */
package com.draretro.pda.ui

internal class NewNameWriter(
    private val newName: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newName.value = it
    }
}
