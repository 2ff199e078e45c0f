/*
 * A callback that writes each new spec text into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetSpecLambda(private val specState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setSpec(specState, it)
}
