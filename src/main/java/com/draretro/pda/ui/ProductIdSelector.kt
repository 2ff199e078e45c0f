/*
 * Stateless single instance that maps a StockRow to its productId, returned as Any?.
 */
package com.draretro.pda.ui

internal object ProductIdSelector : (com.draretro.pda.core.Api.StockRow) -> Any? {
    override fun invoke(it: com.draretro.pda.core.Api.StockRow): Any? = it.productId
}
