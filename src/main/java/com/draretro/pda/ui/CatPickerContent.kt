/*
 * Fills a lazy list for choosing an Api.Cat: a header row first, then one row per cat, and a
 * placeholder row only when the list is empty. The header and every row get the same pick
 * callback, open flag and selected id.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

internal class CatPickerContent(
    private val cats: List<Api.Cat>,
    private val onPick: (Api.Cat?) -> Unit,
    private val openState: MutableState<Boolean>,
    private val selectedId: String
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        list.item {
            CatPickerHeaderItem(onPick, openState, selectedId)(this)
        }
        @Suppress("UNCHECKED_CAST")
        list.items(cats.size, key = CatPickerItemKey(CatPickerIdSelector as (Any?) -> Any?, cats) as (Int) -> Any,
            contentType = CatPickerItemContentType(CatPickerNoContentType, cats)) {
            CatPickerItemContent(cats, onPick, openState, selectedId)(this, it)
        }
        // Placeholder row when there is nothing to pick
        if (cats.isEmpty()) {
            list.item(content = noCategoryRow)
        }
    }
}
