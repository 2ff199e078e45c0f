/*
 * A callback that writes each new suggest text into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetSuggestLambda(private val suggestState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setSuggest(suggestState, it)
}
