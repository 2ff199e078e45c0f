/*
 * Flips the inbound detail visibility flag by writing back the inverse of its current value.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class ToggleInboundDetailAction(private val showState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setShowInboundDetail(showState, !isShowInboundDetail(showState))
}
