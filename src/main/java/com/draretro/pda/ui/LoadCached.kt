package com.draretro.pda.ui

import android.content.Context

import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings

/** Load the cached product list for the current branch. */
fun loadCached(ctx: Context): List<Api.StockRow>? =
    OfflineStore.loadStocktakeList(ctx, Settings.branchId)
