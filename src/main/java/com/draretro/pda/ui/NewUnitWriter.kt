/*
 * Text-change callback that writes each edit straight into the newUnit state.
 */
package com.draretro.pda.ui

internal class NewUnitWriter(
    private val newUnit: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newUnit.value = it
    }
}
