package com.draretro.pda.ui

import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings

/** Load the stocktake products for the current branch via Api.stocktakeProducts. */
fun loadProducts(kw: String): Pair<List<Api.StockRow>, String> =
    Api.stocktakeProducts(Settings.branchId, kw)
