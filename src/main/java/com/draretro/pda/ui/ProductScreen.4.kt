package com.draretro.pda.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.draretro.pda.core.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProductScreen(h: Hub, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()

    var barcode by remember { mutableStateOf("") }
    var fName by remember { mutableStateOf("") }; var fPrice by remember { mutableStateOf("") }
    var fCost by remember { mutableStateOf("") }; var fSuggest by remember { mutableStateOf("") }
    var fUnit by remember { mutableStateOf("件") }; var fSpec by remember { mutableStateOf("") }
    var fBrand by remember { mutableStateOf("") }; var fImage by remember { mutableStateOf("") }
    var fWeighted by remember { mutableStateOf(false) }
    var fCatId by remember { mutableStateOf("") }; var fCatName by remember { mutableStateOf("") }
    var fCount by remember { mutableStateOf("") }
    var inboundItems by remember { mutableStateOf<Map<String, Api.InboundItem>>(emptyMap()) }

    var lookup by remember { mutableStateOf<Api.Lookup>(Api.Lookup.None) }
    var cats by remember { mutableStateOf<List<Api.Cat>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }; var err by remember { mutableStateOf(false) }

    fun say(t: String, e: Boolean = false) { msg = t; err = e }

    // Creates the product record, lists it in this store, then books the entered count as inbound.
    fun createAndList() {
        // Weighted items are archived without a barcode, whatever was typed.
        val code = if (fWeighted) "" else barcode.trim()
        val name = fName.trim()
        // Blank or unparseable price becomes 0.0, so the negative check below only rejects an
        // explicitly typed negative; blank means "to be priced".
        val sellPrice = fPrice.toDoubleOrNull() ?: 0.0
        // Unlike price, cost and suggested price stay null when blank or unparseable.
        val cost = fCost.toDoubleOrNull()
        val suggest = fSuggest.toDoubleOrNull()
        val unit = fUnit.trim().ifBlank { "件" }
        val spec = fSpec.trim(); val brand = fBrand.trim(); val image = fImage.trim()
        // A blank category is sent as null rather than an empty id.
        val weighted = fWeighted; val catId = fCatId.ifBlank { null }
        val edit = Api.ProductEdit(code, name, sellPrice, cost, suggest, unit, spec, brand, image, weighted, catId)
        if (name.isEmpty()) { say("请填商品名称", true); return }
        if (edit.price < 0) { say("零售价不能为负（可留空 = 待定价）", true); return }
        scope.launch {
            busy = true; say("建档中…")
            val (sku, createErr) = withContext(Dispatchers.IO) { archiveProduct(edit) }
            // A null sku stops here, so listing and inbound booking are never attempted after a
            // failed archive.
            if (sku == null) { busy = false; say("建档失败：$createErr", true); return@launch }
            say("建档成功，正在本店上架…")
            val (ok, listMsg) = withContext(Dispatchers.IO) { putOnShelf(sku) }
            // 上架成功后把"本次录入数量"登记为入库单明细；仅上架 ok 才入账。
            val inboundResult = if (ok) {
                addInboundAfterListed(sku, fName.trim(), barcode.trim())
            } else ""
            busy = false
            say(if (ok) "✓ 已建档并在本店上架（$listMsg）${inboundResult}"
                else "已建档，但上架失败：$listMsg", !ok)
            fCount = ""  // 录完一条就清，省得下个商品带着上次数量
            // Refresh by barcode, falling back to the name when no barcode was entered.
            doLookup(barcode.ifBlank { fName })
        }
    }

}
