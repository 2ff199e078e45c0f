/*
 * Closes the unit-pack dropdown by setting the shared open flag false.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class UnitPackDropdownDismiss(
    private val openState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openState.value = false
    }
}
