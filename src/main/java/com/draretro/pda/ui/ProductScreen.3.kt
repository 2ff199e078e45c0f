package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ============ 核心流程 ============

private fun doLookup(
    scope: CoroutineScope,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    err: MutableState<Boolean>,
    lookupState: MutableState<Api.Lookup?>,
    fName: MutableState<String>,
    fPrice: MutableState<String>,
    fCost: MutableState<String>,
    fSuggest: MutableState<String>,
    fUnit: MutableState<String>,
    fSpec: MutableState<String>,
    fBrand: MutableState<String>,
    fImage: MutableState<String>,
    fWeighted: MutableState<Boolean>,
    fCatId: MutableState<String>,
    cats: MutableState<List<Api.Cat>>,
    fCatName: MutableState<String>,
    inboundItems: MutableState<Map<String, Api.InboundItem>>,
    barcode: String,
) {
    val b = barcode.trim()
    // Blank input is ignored with no message; otherwise the query field shows the trimmed code.
    if (b.isEmpty()) return
    query.value = b
    busy.value = true
    say(msg, err, "查询中…")
    scope.launch {
        val (lk, errText) = withContext(Dispatchers.IO) { lookupOnIo(b) }
        // busy is cleared before the null check so a failed lookup does not leave it set.
        busy.value = false
        if (lk == null) {
            say(msg, err, "查询失败：$errText", true)
            return@launch
        }
        applyLookup(
            lookupState, fName, fPrice, fCost, fSuggest, fUnit, fSpec, fBrand, fImage, fWeighted,
            fCatId, cats, fCatName, lk
        )
        // Only a library hit with a non-blank productId is added to inbound, one unit per
        // successful lookup.
        if (lk.inLibrary && !lk.productId.isNullOrBlank()) {
            addInbound(inboundItems, lk.productId, lk.name.orEmpty(), lk.barcode, 1.0)
            say(
                msg,
                err,
                "✓ 已在商品库：${lk.name.orEmpty()}｜📦 已累加入库 1 件，当前共 ${
                    qty(
                        totalInboundQty(
                            inboundItems
                        )
                    )
                } / ${totalInboundItems(inboundItems)} 项"
            )
        } else {
            say(msg, err, "☆ 库里没有这个条码（${lk.source}）：已用识别结果预填，核对后「建档并上架」")
        }
    }
}

// ============ 上传图片（压缩后）============

private fun upload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    err: MutableState<Boolean>,
    fImage: MutableState<String>,
    bytes: ByteArray,
) {
    scope.launch {
        busy.value = true
        say(msg, err, "压缩并上传中…")
        val (url, errText, kb) = withContext(Dispatchers.IO) { uploadOnIo(bytes) }
        busy.value = false
        if (url == null) {
            say(msg, err, "上传失败：$errText", true); return@launch
        }
        // Only the form field changes here; the server image changes when the product is saved.
        fImage.value = url
        say(msg, err, "✓ 图片已上传（${kb / 1024}KB）—— 保存后生效")
    }
}

// ============ 保存改动（已录入的真商品） ============

private fun saveExisting(
    scope: CoroutineScope,
    fName: MutableState<String>,
    fPrice: MutableState<String>,
    fCost: MutableState<String>,
    fSuggest: MutableState<String>,
    fUnit: MutableState<String>,
    fSpec: MutableState<String>,
    fBrand: MutableState<String>,
    fImage: MutableState<String>,
    fWeighted: MutableState<Boolean>,
    fCatId: MutableState<String>,
    msg: MutableState<String>,
    err: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    lookup: Api.Lookup,
) {
    // Without a productId there is nothing to update, so this returns without any message.
    val pid = lookup.productId ?: return
    val bc = lookup.barcode
    val edit = Api.ProductEdit(
        barcode = bc,
        name = fName.value.trim(),
        price = fPrice.value.toDoubleOrNull() ?: 0.0,
        cost = fCost.value.toDoubleOrNull(),
        suggestPrice = fSuggest.value.toDoubleOrNull(),
        unit = fUnit.value.trim(),
        spec = fSpec.value.trim(),
        brand = fBrand.value.trim(),
        image = fImage.value.trim(),
        weighted = fWeighted.value,
        categoryId = fCatId.value.takeIf { it.isNotBlank() },
    )
    // Checks run before launch, so invalid input never sets busy.
    if (edit.name.isEmpty()) {
        say(msg, err, "商品名称不能为空", true); return
    }
    if (edit.price < 0) {
        say(msg, err, "零售价不能为负", true); return
    }
    scope.launch {
        busy.value = true
        say(msg, err, "保存中…")
        val (ok, errText) = withContext(Dispatchers.IO) { saveOnIo(pid, edit) }
        busy.value = false
        say(
            msg,
            err,
            if (ok) "✓ 已保存（成本价 / 零售价 已更新）" else "保存失败：$errText",
            !ok
        )
    }
}

// ============ IO 段（阻塞，调用方包 withContext(IO)）============

private fun lookupOnIo(code: String): Pair<Api.Lookup?, String> {
    val r = Api.lookupCode(code)
    if (r.isFailure) return null to (r.exceptionOrNull()?.message ?: "网络异常")
    return r.getOrNull() to ""
}

private fun saveOnIo(productId: String, edit: Api.ProductEdit): Pair<Boolean, String> {
    val r = Api.saveProductEdit(productId, edit)
    if (r.isFailure) return false to (r.exceptionOrNull()?.message ?: "网络异常")
    // A successful call with a null body still counts as a failure.
    val env = r.getOrNull() ?: return false to "服务器返回异常"
    return if (env.isOk) true to "" else false to env.firstError("保存失败")
}
