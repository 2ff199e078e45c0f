/*
 * A callback that writes each new brand text into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetBrandLambda(private val brandState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setBrand(brandState, it)
}
