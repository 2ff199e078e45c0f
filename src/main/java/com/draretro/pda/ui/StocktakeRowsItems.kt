package com.draretro.pda.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.draretro.pda.core.Api

/**
 * Emits one lazy item per entry of showList, each drawn by StocktakeRowItem.
 */
internal class StocktakeRowsItems(
    private val showList: List<Api.StockRow>,
    private val numEdit: SnapshotStateMap<String, String>,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val rows: MutableState<List<Api.StockRow>>,
) : (LazyListScope) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(lazyListScope: LazyListScope) {
        // Each item is keyed by the productId of its row, so item state follows the row rather
        // than its index when showList is refiltered; a null contentType gives all rows one type.
        lazyListScope.items(showList.size, key = ItemKeyAdapter(ProductIdSelector as (Any?) -> Any?, showList) as (Int) -> Any,
            contentType = ItemContentTypeAdapter(DefaultItemKey, showList)) { index ->
            StocktakeRowItem(showList, index, numEdit, scanned, rows)
        }
    }
}
