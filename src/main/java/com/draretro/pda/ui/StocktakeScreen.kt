/*
 * Runs a branch stocktake. It loads the branch's product list together with its pack barcodes,
 * caching the list for offline use, and matches scanned or typed codes to rows. Counted rows are
 * kept in a draft that is saved after each change. The rows are then submitted, and a failed
 * submission is queued to be sent later. The state lives in MutableStates remembered by
 * StocktakeScreen and handed by reference to load, markScanned and the click-handler classes, so a
 * write from any of them recomposes the screen. load drives loaded and offline, and once a load
 * finishes online, queued submissions are flushed. An unknown barcode opens an inline form, the
 * list's first item, that creates the product and counts it.
 */
package com.draretro.pda.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 盘点页：本店清单（含多包装条码，缓存供离线用）、扫码或关键字找行、录实盘（草稿跨重启保留）、提交
 * （失败存为离线待传，后端恢复后补交）；库里没有的条码在页内建档后计入盘点。
 */
@Composable
fun StocktakeScreen(scanCode: String?, consumed: () -> Unit, openCamera: () -> Unit = StocktakeScreenNoOp) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rows are changed in place and handed on as new lists, so every write must notify.
    val rows = remember { mutableStateOf<List<Api.StockRow>>(emptyList(), neverEqualPolicy()) }
    // Restored from the saved draft, so counts made before a restart come back; it uses the same
    // notify-on-every-write policy as rows.
    val scanned = remember { mutableStateOf(loadDraft(ctx) ?: emptyList(), neverEqualPolicy()) }
    // Text for each row's count field, keyed by productId; findCode writes the count in the chosen
    // pack unit here, or removes the entry when the row uses its base unit.
    val numEdit = remember { mutableStateMapOf<String, String>() }
    // Map from productId to pack barcodes, refilled by each load either from the back end or from
    // the packs stored on the cached rows.
    val packByPid = remember { mutableStateOf<Map<String, List<Api.PackRef>>>(emptyMap()) }
    // False while a load runs and true once it ends, whether the load succeeded or fell back to
    // the cache.
    val loaded = remember { mutableStateOf(false) }
    val offline = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val err = remember { mutableStateOf(false) }
    val keyword = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val pendingCount = remember { mutableStateOf(pendingCount(ctx)) }
    // ---- 库里没有的条码：建档表单 ----
    val newBarcode = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val newPrice = remember { mutableStateOf("") }
    // New products default to the unit 件.
    val newUnit = remember { mutableStateOf("件") }
    val newSpec = remember { mutableStateOf("") }
    val newImage = remember { mutableStateOf("") }
    val newCatId = remember { mutableStateOf("") }
    val newCatName = remember { mutableStateOf("") }
    // A created product counts as 1 unless the user changes the quantity.
    val newQty = remember { mutableStateOf("1") }
    val aiBusy = remember { mutableStateOf(false) }
    val aiMsg = remember { mutableStateOf("") }
    val cats = remember { mutableStateOf<List<Api.Cat>>(emptyList()) }
    val listState = rememberLazyListState()

    // load only launches its work and returns at once, so the categories for the form's picker are
    // fetched while the list is still loading.
    LaunchedEffect(Unit) {
        load(scope, busy, msg, err, rows, packByPid, loaded, offline, ctx, "")
        cats.value = withContext(Dispatchers.IO) { loadCategories() }
    }
    // Each load that reaches the back end sends the queued offline stocktakes.
    LaunchedEffect(loaded.value, offline.value) {
        // The effect restarts whenever loaded or offline changes, but it sends only after a
        // finished online load with something queued; for example, a 刷新 that reaches the back end
        // with 2 queued stocktakes sends both.
        if (loaded.value && !offline.value && pendingCount.value > 0) {
            val n = flushPendingOk(ctx, pendingCount)
            if (n > 0) say(msg, err, "✓ 已补交离线盘点 $n 笔")
        }
    }
    // Every row change hands on a new list instance, and each one is kept as the branch's draft.
    LaunchedEffect(System.identityHashCode(scanned.value)) { withContext(Dispatchers.IO) { saveDraft(ctx, scanned) } }

    // 扫码：按条码或多包装条码找行，包装码按其包装数计入；找不到就打开建档表单。
    fun findCode(code: String) {
        // Trimmed so that surrounding whitespace from the scanner or the keyword field does not
        // prevent a match.
        val c = code.trim()
        // A main barcode wins over a pack barcode: if a code is one row's barcode and another
        // row's pack code, the first row is chosen.
        val found = rows.value.firstOrNull { it.barcode == c } ?: rows.value.firstOrNull { r -> r.packs.any { it.barcode == c } }
        if (found == null) {
            // Setting newBarcode is what shows the form; the previous AI message is cleared, and
            // nothing is counted until the form is saved.
            newBarcode.value = c; aiMsg.value = ""
            scope.launch { listState.scrollToItem(0) }       // the form is the list's first item
            say(msg, err, "清单里没有 $c：填好下面的资料即可建档并计入盘点", true)
            return
        }
        // The counted copy is preferred so that repeated scans add to one object; a row that has
        // not been counted yet is the same instance in rows and, after markScanned, in scanned.
        val row = scanned.value.firstOrNull { it.productId == found.productId } ?: found
        // pack is null when the code is the row's own barcode; the quantity then stays as it is,
        // and the row is only marked as counted.
        val pack = row.packs.firstOrNull { it.barcode == c }
        if (pack != null) {
            // A row not yet counted starts from 0; rounding to 3 decimals drops float noise, so
            // 1.1 plus a 0.2 pack gives 1.3 rather than 1.3000000000000003.
            val actual = Math.round(((row.actualQty ?: 0.0) + pack.qtyInBase) * 1000) / 1000.0
            row.actualQty = actual
            // The count field shows the row's chosen unit, as StocktakeRowResetToSystem does.
            val sel = CommonUnitState.selOf(row.productId)
            // sel 0 means the base unit, and sel k picks packs[k-1], with a rate of 1.0 if that
            // pack is missing; for example, an actual count of 24 with a 12-per-pack unit chosen
            // shows 2.
            val rate = if (sel > 0) row.packs.getOrNull(sel - 1)?.qtyInBase ?: 1.0 else 1.0
            if (sel > 0) numEdit[row.productId] = qty(Math.round(actual / rate * 1000) / 1000.0) else numEdit.remove(row.productId)
        }
        markScanned(scanned, row)
        // Both lists are copied into new instances, which recomposes the readers and, through the
        // identity key above, saves the draft.
        rows.value = rows.value.toList(); scanned.value = scanned.value.toList()
        say(msg, err, "✓ ${row.name}" + (if (pack != null) "：+1${pack.unitName}（${qty(pack.qtyInBase)}${row.unit}）" else ""))
    }
    LaunchedEffect(scanCode) {
        // A code is handled only when the key changes to a non-blank value, and consumed() is
        // called after it is handled.
        if (!scanCode.isNullOrBlank()) { findCode(scanCode); consumed() }
    }

    // A keyword lists the matching rows of the whole list, otherwise the rows counted so far,
    // newest first (StocktakeScreenSave scrolls to the top after adding one).
    val kw = keyword.value.trim()
    // Rows found by keyword are matched by name ignoring case, or by barcode with case kept, and
    // each is replaced by its counted copy if there is one, so the shown counts are current.
    val showList = if (kw.isBlank()) scanned.value.reversed()
        else rows.value.filter { it.name.contains(kw, ignoreCase = true) || it.barcode.contains(kw) }
            .map { r -> scanned.value.firstOrNull { it.productId == r.productId } ?: r }

    Column(Modifier.fillMaxSize().padding(10.dp)) {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("盘点", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    if (offline.value) Badge("离线", Color(0xFFB26A00))
                    if (pendingCount.value > 0) {
                        Spacer(Modifier.width(6.dp))
                        Badge("待补交 ${pendingCount.value} 笔", Color(0xFF8A5A00))
                    }
                }
                Text("已盘 ${scanned.value.size} 项 / 清单 ${rows.value.size} 项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PdaInput(keyword.value, KeywordWriter(keyword), Modifier.weight(1f), label = "查找", placeholder = "名称 / 条码")
                    Spacer(Modifier.width(6.dp))
                    BigButton("清除", KeywordClearer(keyword), color = Color(0xFF5B6472), compact = true)
                    Spacer(Modifier.width(6.dp))
                    BigButton("📷", openCamera, color = Color(0xFF166E8A), compact = true)
                    Spacer(Modifier.width(6.dp))
                    // Disabled while busy, so a reload cannot start while a load or another busy
                    // operation is running.
                    BigButton("刷新", ReloadStocktake(scope, busy, msg, err, rows, packByPid, loaded, offline, ctx),
                        enabled = !busy.value, compact = true)
                }
                if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
                MsgLine(msg.value, err.value)
            }
        }
        // The new-product form scrolls with the rows, above them.
        LazyColumn(Modifier.weight(1f).padding(top = 8.dp), state = listState) {
            // Present only while newBarcode is non-blank, which findCode sets for a code that is
            // not in the list.
            if (newBarcode.value.isNotBlank()) item {
                Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("新品建档：${newBarcode.value}", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 14.sp)
                            BigButton("取消", StocktakeScreenClearBarcode(newBarcode), color = Color(0xFF5B6472), compact = true)
                        }
                        Spacer(Modifier.height(6.dp))
                        PdaInput(newName.value, NewNameWriter(newName), Modifier.fillMaxWidth(), label = "名称", placeholder = "商品名称（必填）")
                        Spacer(Modifier.height(6.dp))
                        Row {
                            PdaInput(newPrice.value, NewPriceWriter(newPrice), Modifier.weight(1f), label = "售价",
                                placeholder = "可留空", keyboardType = KeyboardType.Decimal)
                            Spacer(Modifier.width(6.dp))
                            PdaInput(newUnit.value, NewUnitWriter(newUnit), Modifier.weight(1f), label = "单位")
                            Spacer(Modifier.width(6.dp))
                            NumField(newQty.value, NewQtyWriter(newQty), "1", Modifier.weight(1f), label = "数量")
                        }
                        Spacer(Modifier.height(6.dp))
                        CatPicker("分类", newCatId.value, newCatName.value, cats.value, busy.value, CatSelectHandler(newCatId, newCatName))
                        if (aiMsg.value.isNotBlank()) Text(aiMsg.value, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(6.dp))
                        Row {
                            BigButton("AI 读取", AiRecognizeClick(scope, aiBusy, aiMsg, newBarcode, newName, newSpec, newUnit, newImage, newPrice),
                                Modifier.weight(1f), enabled = !aiBusy.value, color = Color(0xFF166E8A))
                            Spacer(Modifier.width(8.dp))
                            BigButton("建档并计入盘点", StocktakeScreenSave(scope, newName, msg, err, newPrice, busy, newBarcode, newUnit,
                                newSpec, newImage, newCatId, newQty, rows, scanned, aiMsg, newCatName, listState),
                                Modifier.weight(1f), enabled = !busy.value)
                        }
                    }
                }
            }
            // Built as a value and invoked on this LazyListScope, so the rows follow the form
            // within the same scrolling list.
            StocktakeRowsItems(showList, numEdit, scanned, rows)(this)
        }
        Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            PdaInput(note.value, StocktakeNoteUpdate(note), Modifier.weight(1f), label = "备注", placeholder = "可留空")
            Spacer(Modifier.width(8.dp))
            // Disabled while busy, so a submission cannot start during a load.
            BigButton("提交盘点", StocktakeSubmitAction(scope, scanned, msg, err, busy, ctx, note, pendingCount, keyword,
                rows, packByPid, loaded, offline), enabled = !busy.value, color = Color(0xFF1B7F4B))
        }
    }
}

/** 记为已盘：不在已盘列表里的行加到末尾（列表按新到旧显示）。 */
internal fun markScanned(scanned: MutableState<List<Api.StockRow>>, row: Api.StockRow) {
    // Deduplicated by productId: scanning a counted product again keeps its single entry and its
    // position, and appending at the end is what makes the reversed view newest-first.
    if (scanned.value.none { it.productId == row.productId }) scanned.value = scanned.value + row
}

/** 拉本店盘点清单和多包装条码并缓存；后端不可达时改用缓存清单并标记离线。 */
internal fun load(
    scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, err: MutableState<Boolean>,
    rows: MutableState<List<Api.StockRow>>, packByPid: MutableState<Map<String, List<Api.PackRef>>>,
    loaded: MutableState<Boolean>, offline: MutableState<Boolean>, ctx: Context, kw: String,
) {
    // Says nothing while it works or when it succeeds, so a message such as the submit's stays.
    busy.value = true; loaded.value = false
    // load returns immediately; the fetch and every state update below happen later on scope.
    scope.launch {
        val (list, info) = withContext(Dispatchers.IO) { loadProducts(kw) }
        // stocktakeProducts answers "共 N 项" only when every page came back.
        if (info == "共 ${list.size} 项") {
            // Only the productId map, the second element of the pair, is used here.
            val byProduct = withContext(Dispatchers.IO) { packBarcodeMap() }.second
            // Each row without packs gets an empty list, which replaces any packs it carried
            // before.
            list.forEach { it.packs = byProduct[it.productId] ?: emptyList() }
            // Rows are saved with their packs attached, so the offline path can rebuild packByPid
            // from the cached rows alone.
            withContext(Dispatchers.IO) { saveList(ctx, list) }
            rows.value = list; packByPid.value = byProduct; offline.value = false
        } else {
            val cached = withContext(Dispatchers.IO) { loadCached(ctx) }
            // Offline is set even when there is no cache; rows then keep whatever they held
            // before.
            offline.value = true
            if (cached != null) {
                rows.value = cached; packByPid.value = cached.associate { it.productId to it.packs }
                say(msg, err, "⚠ 离线（$info）：使用缓存清单 ${cached.size} 项", true)
            } else say(msg, err, "加载失败：$info", true)
        }
        // Reset in both branches, and switching loaded back to true is what wakes the flush effect
        // in StocktakeScreen.
        busy.value = false; loaded.value = true
    }
}

/** 逐笔补交离线待传的盘点（带原 idem_key，后端只记一次），遇到失败即停；返回补交成功的笔数。 */
internal suspend fun flushPending(ctx: Context, pendingCount: MutableState<Int>): Int {
    val sent = withContext(Dispatchers.IO) {
        var n = 0
        // Entries go in stored order; a null first element counts as a failure and stops the loop,
        // so that entry and all later ones stay queued for the next attempt.
        for (p in OfflineStore.listPending(ctx)) {
            // A stored entry with null items is sent as an empty list.
            if (Api.submitStocktake(p.branchId, p.note, p.items ?: emptyList(), p.idemKey).first == null) break
            OfflineStore.removePending(ctx, p.idemKey); n++
        }
        n
    }
    // Re-read from storage instead of subtracting n, so the badge matches what is actually still
    // queued.
    pendingCount.value = pendingCount(ctx)
    return sent
}
