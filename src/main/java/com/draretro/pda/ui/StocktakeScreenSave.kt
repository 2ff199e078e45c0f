/*
 * Checks the new-product form, then launches a coroutine that does the two network calls on the IO
 * dispatcher. Form fields, message, busy flag and both row lists are shared mutable states, read
 * and written in place. Busy is cleared on both the failure and the success path. A failed listing
 * keeps the created product and only changes the final message.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 新建并立即入盘点：先 createProduct → 再 markActive 本店上架 → 以数量把新商品加入 rows 与 scanned。 */
internal class StocktakeScreenSave(
    private val scope: CoroutineScope,
    private val newName: MutableState<String>,
    private val msg: MutableState<String>,
    private val err: MutableState<Boolean>,
    private val newPrice: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val newBarcode: MutableState<String>,
    private val newUnit: MutableState<String>,
    private val newSpec: MutableState<String>,
    private val newImage: MutableState<String>,
    private val newCatId: MutableState<String>,
    private val newQty: MutableState<String>,
    private val rows: MutableState<List<Api.StockRow>>,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val aiMsg: MutableState<String>,
    private val newCatName: MutableState<String>,
    private val listState: LazyListState,
) : () -> Unit {
    override fun invoke() {
        val name = newName.value.trim()
        // A blank name stops before launching, so busy is never set and no request is sent.
        if (name.isBlank()) { say(msg, err, "请填写商品名称（可点「AI 读取」自动获取）", true); return }
        // An unparseable price falls back to 0.0; for example "abc" gives 0.0, which later adds
        // the pricing hint.
        val price = newPrice.value.trim().toDoubleOrNull() ?: 0.0
        scope.launch {
            busy.value = true
            val edit = Api.ProductEdit(
                newBarcode.value,
                name,
                price, // 可为 0（待定价）
                null,
                null,
                newUnit.value.trim().ifBlank { "件" },
                newSpec.value.trim().ifBlank { null },
                null,
                newImage.value.trim().ifBlank { null },
                false,
                newCatId.value.ifBlank { null },
            )
            val (pid, detail) = withContext(Dispatchers.IO) { Api.createProduct(edit) }
            // A null or blank id counts as failure; the form is left unreset so the user can
            // retry.
            if (pid.isNullOrBlank()) { busy.value = false; say(msg, err, "建档失败：" + detail, true); return@launch }
            // 建档后立即本店上架
            val (listed, upDetail) = withContext(Dispatchers.IO) { Api.markActive(Settings.branchId, pid) }
            // Only positive quantities are kept: "0", "-2" or "x" all become 1.0.
            val qty = newQty.value.trim().toDoubleOrNull()?.takeIf { it > 0 } ?: 1.0
            val newRow = Api.StockRow(pid, name, newBarcode.value, null, newUnit.value.trim().ifBlank { "件" }, qty)
            rows.value = rows.value + newRow
            scanned.value = scanned.value + newRow
            // The unit is captured before newUnit is reset, so the message shows the entered unit.
            val unit = newUnit.value.trim().ifBlank { "件" }
            // 此处重置表单为默认，等下一个扫码
            newBarcode.value = ""; newName.value = ""; newPrice.value = ""; newUnit.value = "件"
            newSpec.value = ""; newImage.value = ""; newCatId.value = ""; newCatName.value = ""; newQty.value = "1"
            aiMsg.value = ""
            busy.value = false
            val priceHint = if (price <= 0.0) "　售价待定价 ⇒ 请老板/店长在后台补价" else ""
            val suffix = "（盘点数量 ${qty(qty)} $unit）" + priceHint
            say(msg, err, if (listed) "✓ 已建档并本店上架：${name}" + suffix
                else "✓ 已建档：${name}" + suffix + "（本店上架失败：$upDetail）")
            // Any exception from scrolling to the first item is caught and ignored.
            runCatching { listState.animateScrollToItem(0) }
        }
    }
}
