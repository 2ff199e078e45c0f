/*
 * Callback that flips showDiag on each call, which DiagToggleLabel reads for its caption.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import kotlin.Unit

internal class ToggleDiagAction(
    private val showDiag: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = run { showDiag.value = !showDiag.value }
}
