package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 各状态的写入 */
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
private fun setError(isError: MutableState<Boolean>, value: Boolean) { isError.value = value }
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun setWeighted(weighted: MutableState<Boolean>, value: Boolean) { weighted.value = value }
private fun setLookup(lookup: MutableState<Api.Lookup?>, value: Api.Lookup?) { lookup.value = value }
private fun setProductName(productName: MutableState<String>, value: String) { productName.value = value }
private fun setPriceText(priceText: MutableState<String>, value: String) { priceText.value = value }
private fun setCostText(costText: MutableState<String>, value: String) { costText.value = value }
private fun setSuggestPriceText(suggestPriceText: MutableState<String>, value: String) { suggestPriceText.value = value }
private fun setUnitText(unitText: MutableState<String>, value: String) { unitText.value = value }
private fun setSpecText(specText: MutableState<String>, value: String) { specText.value = value }
private fun setBrandText(brandText: MutableState<String>, value: String) { brandText.value = value }
private fun setImageUrlText(imageUrlText: MutableState<String>, value: String) { imageUrlText.value = value }
private fun setCategoryId(categoryId: MutableState<String?>, value: String?) { categoryId.value = value }
private fun setCategoryName(categoryName: MutableState<String>, value: String) { categoryName.value = value }
private fun setInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>, value: Map<String, Api.InboundItem>) { inboundItems.value = value }
private fun clearSupplier(supplierName: MutableState<String?>, value: String?) { supplierName.value = value }
private fun clearInboundNote(inboundNote: MutableState<String?>, value: String?) { inboundNote.value = value }

/** 显示提示信息，并标记是否为错误 */
private fun say(message: MutableState<String>, isError: MutableState<Boolean>, text: String, error: Boolean = false) {
    setMessage(message, text)
    setError(isError, error)
}

/** 新增/累加一项入库商品 */
private fun addInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String, name: String, photoUrl: String, qty: Double, costPrice: Double = 0.0) {
    // A blank code or a quantity of zero or less is dropped silently, so callers may report an
    // addition that never happened.
    if (code.isBlank() || qty <= 0.0) return
    val m = inboundItems.value
    val it = m[code]
    // An existing code keeps its first name, photo and cost price; only the quantity grows, e.g.
    // 2.0 + 1.5 = 3.5.
    val nm = if (it == null) m + (code to Api.InboundItem(code, name, photoUrl, qty, costPrice)) else m + (code to it.copy(quantity = it.quantity + qty))
    setInboundItems(inboundItems, nm)
}
/** 删除一项入库商品 */
private fun removeInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String) {
    setInboundItems(inboundItems, inboundItems.value - code)
}
/** 清空待入库清单 */
private fun clearInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>) { setInboundItems(inboundItems, emptyMap()) }
/** 合计待入库数量 */
private fun totalInboundQty(inboundItems: MutableState<Map<String, Api.InboundItem>>): Double = inboundItems.value.values.sumOf { it.quantity }
/** 待入库行数 */
private fun totalInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>): Int = inboundItems.value.size
/** 解析数量输入框，无法解析时为 null */
private fun countVal(countText: MutableState<String>): Double? = countText.value.trim().toDoubleOrNull()

/** 把商品累加进待入库清单（数量缺省为 1），返回"已累加入库"提示后缀 */
private suspend fun addInboundAfterListed(countText: MutableState<String>, inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String, name: String, photoUrl: String): String {
    // An empty or unparsable count falls back to 1.0; a typed 0 or negative value is kept and then
    // dropped by addInbound.
    val count = countVal(countText) ?: 1.0
    if (code.isBlank()) return ""
    addInbound(inboundItems, code, name, photoUrl, count)
    // The totals are read after addInbound, so they already include this item.
    return "｜📦 已累加入库 ${qty(count)}，当前待入库共 ${qty(totalInboundQty(inboundItems))} / ${totalInboundItems(inboundItems)} 项"
}

/** 提交入库验收单（清单为空时只提示；成功后清空清单、供应商和备注） */
private fun submitInbound(
    scope: CoroutineScope, inboundItems: MutableState<Map<String, Api.InboundItem>>,
    message: MutableState<String>, isError: MutableState<Boolean>, busy: MutableState<Boolean>,
    supplierName: MutableState<String?>, inboundNote: MutableState<String?>,
) {
    // This returns before busy is set, so an empty list never leaves busy stuck at true.
    if (inboundItems.value.isEmpty()) { say(message, isError, "还没有入库商品", true); return }
    setBusy(busy, true); say(message, isError, "提交验收单…")
    scope.launch {
        // The list is read inside the coroutine, so items added before it runs are included.
        val items = inboundItems.value.values.toList()
        val (j, err) = withContext(Dispatchers.IO) {
            api.postInbound(app.deviceCode, app.employeeCode, items,
                supplier = supplierName.value?.takeIf { it.isNotBlank() },
                notes = inboundNote.value?.takeIf { it.isNotBlank() })
        }
        // A null result means failure; a missing inbound_no still counts as success, with an empty
        // number.
        val res = if (j != null) {
            val no = j.get("inbound_no")?.asString ?: ""
            // The list, supplier and notes are cleared only on success, so a failed submit can be
            // retried as is.
            clearInbound(inboundItems); clearSupplier(supplierName, ""); clearInboundNote(inboundNote, "")
            "✓ 验收完成：单号 $no"
        } else "⚠ 验收单提交失败：$err"
        // The error flag is taken from the ⚠ prefix of the result text.
        setBusy(busy, false); say(message, isError, res, res.startsWith("⚠"))
    }
}

/** lookup 成功后回填各字段（含售价） */
private fun applyLookup(
    lookup: MutableState<Api.Lookup?>, productName: MutableState<String>, priceText: MutableState<String>,
    costText: MutableState<String>, suggestPriceText: MutableState<String>, unitText: MutableState<String>,
    specText: MutableState<String>, brandText: MutableState<String>, imageUrlText: MutableState<String>,
    weighted: MutableState<Boolean>, categoryId: MutableState<String?>, categories: MutableState<List<Api.Cat>>,
    categoryName: MutableState<String>, l: Api.Lookup,
) {
    setLookup(lookup, l)
    setProductName(productName, l.name.orEmpty())
    setPriceText(priceText, l.price?.let { money(it) }.orEmpty())
    setCostText(costText, l.cost?.let { money(it) }.orEmpty())
    setSuggestPriceText(suggestPriceText, l.suggestPrice?.let { money(it) }.orEmpty())
    setUnitText(unitText, l.unit ?: if (l.isWeighted) "斤" else "件")
    setSpecText(specText, l.spec.orEmpty())
    setBrandText(brandText, l.brand.orEmpty())
    setImageUrlText(imageUrlText, l.imageUrl.orEmpty())
    setWeighted(weighted, l.isWeighted)
    // A null category id is stored as "", never null.
    setCategoryId(categoryId, l.categoryId.orEmpty())
    // This must follow the line above because it reads the new categoryId; no match gives an empty
    // name.
    setCategoryName(categoryName, categories.value.firstOrNull { it.id == categoryId.value }?.name.orEmpty())
}
