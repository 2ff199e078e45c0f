/*
 * Clears a stocktake row's counted quantity, drops any pending text typed for it, and takes it out
 * of the scanned list.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.draretro.pda.core.Api

class StocktakeRowClear(
    private val row: Api.StockRow,
    private val numEdit: SnapshotStateMap<String, String>,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val rows: MutableState<List<Api.StockRow>>,
) : () -> Unit {
    override fun invoke() {
        // The filter matches on productId, so every scanned entry with this product is removed,
        // not just this row object.
        row.actualQty = null; numEdit.remove(row.productId); scanned.value =
            scanned.value.filter { it.productId != row.productId }; rows.value = rows.value.toList()
    }
}
