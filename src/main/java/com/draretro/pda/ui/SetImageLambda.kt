/*
 * A callback that writes each new image value into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetImageLambda(private val imageState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setImage(imageState, it)
}
