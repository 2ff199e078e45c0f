/*
 * Text-change callback that writes each edit straight into the newQty state.
 */
package com.draretro.pda.ui

internal class NewQtyWriter(
    private val newQty: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newQty.value = it
    }
}
