/*
 * Handles the keyboard's action key by calling ScanFocus.touchKey and then hiding the software
 * keyboard when a controller exists.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.draretro.pda.scan.ScanFocus

internal class PdaInputKeyboardAction(
    private val kbController: SoftwareKeyboardController?
) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        ScanFocus.touchKey()
        kbController?.hide()
    }
}
