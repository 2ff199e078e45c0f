/*
 * A click action that removes one item from the shared inbound map, using the product id of the
 * item it was built with.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

internal class RemoveInboundAction(
    private val item: Api.InboundItem,
    private val itemsState: MutableState<Map<String, Api.InboundItem>>
) : () -> Unit {
    override fun invoke() = removeInbound(itemsState, item.productId)
}
