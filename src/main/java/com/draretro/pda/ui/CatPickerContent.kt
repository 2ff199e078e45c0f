package com.draretro.pda.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

internal class CatPickerContent(
    private val cats: List<Api.Cat>,
    private val onPick: (Api.Cat) -> Unit,
    private val openState: MutableState<Boolean>,
    private val selectedId: String
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        val list = p1
        // The header item is always emitted first, so with an empty list the placeholder appears
        // below the header.
        list.item(
            content = CatPickerHeader(onPick, openState, selectedId)
        )
        // Keys must be unique and stable for each cat so rows keep their state when the list
        // changes.
        list.items(items = cats, key = CatPickerKey, itemContent = CatPickerRow(cats, onPick, openState, selectedId))
        // Placeholder row when there is nothing to pick
        if (cats.isEmpty()) {
            list.item(content = `ComposableSingletons$CommonKt`.`lambda-4`)
        }
    }
}
