/*
 * A callback that writes each new weighted flag into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetWeightedLambda(private val weightedState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) = setWeighted(weightedState, it)
}
