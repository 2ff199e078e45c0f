package com.draretro.pda.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings

/** Persist the scanned rows that have an actual qty as the in-progress draft. */
fun saveDraft(context: Context, scanned: MutableState<List<Api.StockRow>>) {
    // Rows with a null actualQty are dropped; the draft is keyed by the branch current at save
    // time.
    OfflineStore.saveStocktakeDraft(
        context, Settings.branchId,
        scanned.value.filter { it.actualQty != null }
    )
}
