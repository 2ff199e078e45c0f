/*
 * Text-change callback that writes each edit straight into the newPrice state.
 */
package com.draretro.pda.ui

internal class NewPriceWriter(
    private val newPrice: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newPrice.value = it
    }
}
