/*
 * Applies typed quantity text to one inbound item by replacing that item's entry in the shared
 * map, which is keyed by product id.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

internal class InboundQuantityLambda(
    private val item: Api.InboundItem,
    private val itemsState: MutableState<Map<String, Api.InboundItem>>
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Unparsable or non-positive input leaves the item unchanged
        val q = v.trim().toDoubleOrNull()
        if (q != null && q > 0.0) {
            // Adding a pair overwrites any entry under the same key, so " 2.5 " trims to 2.5 and
            // replaces only this item's quantity.
            setInboundItems(
                itemsState,
                getInboundItems(itemsState) + (item.productId to item.copy(quantity = q))
            )
        }
    }
}
