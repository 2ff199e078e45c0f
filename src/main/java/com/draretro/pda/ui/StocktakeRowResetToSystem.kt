/*
 * Sets a stocktake row's counted quantity to its system quantity and marks it scanned. When a pack
 * unit is selected, the field text shows that quantity in pack units.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.draretro.pda.core.Api

class StocktakeRowResetToSystem(
    private val row: Api.StockRow,
    private val numEdit: SnapshotStateMap<String, String>,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val rows: MutableState<List<Api.StockRow>>,
) : () -> Unit {
    override fun invoke() {
        row.actualQty = row.systemQty; markScanned(scanned, row)
            val sel = CommonUnitState.selOf(row.productId)
            // With the base unit selected, the typed text is dropped instead.
            if (sel > 0) {
                // Dividing by the rate turns base units back into packs: systemQty 30 at qtyInBase
                // 12 shows 2.5.
                val rate = row.packs.getOrNull(sel - 1)?.qtyInBase ?: 1.0; numEdit[row.productId] =
                    qty(Math.round(row.systemQty!! / rate * 1000) / 1000.0)
            } else numEdit.remove(row.productId); rows.value = rows.value.toList(); scanned.value =
            scanned.value.toList()
    }
}
