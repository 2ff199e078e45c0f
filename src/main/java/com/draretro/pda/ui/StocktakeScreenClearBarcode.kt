/*
 * Callable that resets the shared barcode state to an empty string.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class StocktakeScreenClearBarcode(
    private val newBarcode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        newBarcode.value = ""
    }
}
