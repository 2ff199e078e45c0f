/*
 * Handles text typed into a stocktake row's quantity field. The raw text is kept in numEdit. Text
 * that parses as a number becomes the row's counted quantity in base units, and the row is marked
 * scanned.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.draretro.pda.core.Api

class StocktakeRowQtyChange(
    private val numEdit: SnapshotStateMap<String, String>,
    private val row: Api.StockRow,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val rows: MutableState<List<Api.StockRow>>,
) : (String) -> Unit {
    override fun invoke(v: String) {
        // Text that does not parse leaves actualQty unchanged, unless the text is blank, which
        // clears it.
        numEdit[row.productId] = v; v.trim().toDoubleOrNull()?.let { n ->
                val sel = CommonUnitState.selOf(row.productId)
                // Entered quantity is in the selected pack unit; convert to base units
                val rate = if (sel > 0) row.packs.getOrNull(sel - 1)?.qtyInBase ?: 1.0 else 1.0
                // Selection 0 means the base unit, and selection k uses packs[k-1]. The result is
                // rounded to three decimals: 2.5 packs at qtyInBase 12 gives 30.0.
                row.actualQty = Math.round(n * rate * 1000) / 1000.0
                markScanned(scanned, row)
            } ?: run {
                if (v.isBlank()) row.actualQty = null
            }; rows.value = rows.value.toList(); scanned.value = scanned.value.toList()
    }
}
