package com.draretro.pda.ui

import android.content.Context

import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings

/** Load the saved stocktake draft for the current branch. */
fun loadDraft(ctx: Context): List<Api.StockRow>? =
    OfflineStore.loadStocktakeDraft(ctx, Settings.branchId)
