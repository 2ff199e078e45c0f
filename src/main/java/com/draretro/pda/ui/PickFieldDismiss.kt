/*
 * Closes the pick field's popup by setting the shared open flag false.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class PickFieldDismiss(
    private val openState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openState.value = false
    }
}
