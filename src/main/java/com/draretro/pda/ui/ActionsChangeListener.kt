/*
 * Callback that stores each new text value into the actions state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class ActionsChangeListener(
    private val actions: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) = run { actions.value = v }
}
