/*
 * Reads the barcode state's current value at call time and passes it to Api.lookupBarcode.
 */
package com.draretro.pda.ui

import com.draretro.pda.core.Api

internal class BarcodeLookup(
    private val newBarcode: androidx.compose.runtime.MutableState<String>
) {
    suspend operator fun invoke() = Api.lookupBarcode(
        newBarcode.value
    )
}
