/*
 * Forwards each edited text unchanged to onValueChange, after calling ScanFocus.touchKey.
 */
package com.draretro.pda.ui

import com.draretro.pda.scan.ScanFocus

internal class PdaInputValueChange(
    private val onValueChange: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(text: String) {
        ScanFocus.touchKey()
        onValueChange(text)
    }
}
