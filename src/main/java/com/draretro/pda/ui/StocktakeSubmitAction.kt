/*
 * Submits the counted stocktake rows, or queues them for later upload when the submission fails.
 * busy is set before the request and cleared once it returns. On success, the scanned list,
 * keyword, note, common-unit state and saved draft are cleared, and then the rows are reloaded. On
 * failure, a pending record is stored under the same request id and the pending count is
 * refreshed.
 */
package com.draretro.pda.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StocktakeSubmitAction(
    private val scope: CoroutineScope,
    private val scanned: MutableState<List<Api.StockRow>>,
    private val msg: MutableState<String>,
    private val err: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val ctx: Context,
    private val note: MutableState<String>,
    private val pendingCount: MutableState<Int>,
    private val keyword: MutableState<String>,
    private val rows: MutableState<List<Api.StockRow>>,
    private val packByPid: MutableState<Map<String, List<Api.PackRef>>>,
    private val loaded: MutableState<Boolean>,
    private val offline: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Rows with no actual quantity are dropped, so five scanned rows with two nulls send
        // three.
        val toSend = scanned.value.filter { it.actualQty != null }
        if (toSend.isEmpty()) {
            say(msg, err, "还没有录入任何实盘数", true)
            return
        }
        busy.value = true
        say(msg, err, "提交中…")
        scope.launch {
            // The same id generated for this submission is also stored with the pending copy, so a
            // later resend carries the id of this attempt.
            val requestId = "pda-" + UUID.randomUUID()
            val (j, reason) = withContext(Dispatchers.IO) {
                Api.submitStocktake(Settings.branchId, note.value, toSend, requestId)
            }
            busy.value = false
            if (j != null) {
                // Missing fields fall back to an empty number and zero counts instead of throwing.
                val no = j.get("stocktake_no")?.asString ?: ""
                val total = j.get("total_items")?.asInt ?: 0
                val diffs = j.get("diff_items")?.asInt ?: 0
                say(msg, err, "✓ 盘点完成：单号 $no，共 $total 项，差异 $diffs 项")
                scanned.value = emptyList()
                keyword.value = ""
                note.value = ""
                CommonUnitState.clearAll()
                withContext(Dispatchers.IO) { OfflineStore.clearStocktakeDraft(ctx, Settings.branchId) }
                load(scope, busy, msg, err, rows, packByPid, loaded, offline, ctx, "")
            } else {
                val saved = withContext(Dispatchers.IO) {
                    OfflineStore.addPending(ctx, OfflineStore.PendingStocktake(requestId, Settings.branchId, note.value, items = toSend))
                }
                // The count is reread from the store after saving, so the message reports the
                // whole queue, not just this submission.
                pendingCount.value = OfflineStore.pendingCount(ctx)
                if (saved) say(msg, err, "⚠ 提交失败（$reason），已存为离线待传 ${pendingCount.value} 笔 —— 恢复网络后自动补交", true)
                else say(msg, err, "提交失败：$reason（且本地保存失败，请重试）", true)
            }
        }
    }
}
