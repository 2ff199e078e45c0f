package com.draretro.pda.ui

import android.content.Context

import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings

/** Cache the given product list locally for the current branch. */
fun saveList(ctx: Context, list: List<Api.StockRow>) {
    // Keyed by Settings.branchId at call time, the same key loadCached reads.
    OfflineStore.saveStocktakeList(ctx, Settings.branchId, list)
}
