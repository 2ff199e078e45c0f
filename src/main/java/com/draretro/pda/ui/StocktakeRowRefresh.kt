package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api

class StocktakeRowRefresh(
    private val rows: MutableState<List<Api.StockRow>>,
    private val scanned: MutableState<List<Api.StockRow>>,
) : () -> Unit {
    /**
     * New list instances make observers see rows that were mutated in place.
     */
    override fun invoke() {
        rows.value = rows.value.toList()
        scanned.value = scanned.value.toList()
    }
}
