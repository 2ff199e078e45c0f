/*
 * A callback that writes each new inbound note text into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetInboundNoteLambda(private val noteState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setInboundNote(noteState, it)
}
