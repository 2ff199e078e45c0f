/*
 * Marks the looked-up product active for the configured branch, and only if that succeeds adds it
 * to the inbound list. The busy flag brackets both steps, and the final message combines the two
 * results.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.saveExistingFlow(
    lookup: Api.Lookup,
    busyState: MutableState<Boolean>,
    fNameState: MutableState<String>,
    fCountState: MutableState<String>,
    inboundItemsState: MutableState<Map<String, Api.InboundItem>>,
    msgState: MutableState<String>,
    errState: MutableState<Boolean>,
) {
    busyState.value = true
    // 先上架,成功后再进录货单;档名取录入的,空着则用查到的名字
    val (ok, text) = withContext(Dispatchers.IO) { markLookupActive(lookup) }
    var addNote = ""
    if (ok) {
        // A blank typed name falls back to lookup.name, e.g. "  " trims to empty and lookup.name
        // is used instead.
        addNote = addInboundAfterListed(fCountState, inboundItemsState, lookup.productId ?: "",
            fNameState.value.trim().ifBlank { lookup.name ?: "" }, lookup.barcode)
    }
    busyState.value = false
    // Only a note starting with "｜📦" counts as a successful add; otherwise the typed count is left
    // in place.
    if (ok && addNote.startsWith("｜📦")) fCountState.value = ""  // 进单成功才清店员填的数量
    say(msgState, errState, if (ok) "✓ $text$addNote" else "上架失败：$text", !ok)
}
