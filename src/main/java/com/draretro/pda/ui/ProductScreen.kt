/*
 * Builds a product-intake screen for a handheld device. A barcode typed into the field or passed
 * in as scanCode is looked up off the main thread, and the result fills an editable form. From
 * there the user saves changes to an existing product, lists it in the store, or creates and lists
 * a new one. All screen state lives in remembered MutableState objects that ProductScreen passes
 * by reference to top-level functions such as doLookup, saveExisting, createAndList and
 * submitInbound, which write back to them from coroutines on the screen's scope. The lookup, save,
 * create, upload and submit steps each do their I/O under withContext(Dispatchers.IO), set busy
 * around the request, and report through the shared msg/err pair. A session inbound list keyed by
 * product id collects quantities from in-library lookups and from listing, and submitInbound sends
 * it as one receipt and clears it on success.
 */
package com.draretro.pda.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.draretro.pda.core.Api
import com.draretro.pda.core.ImageUtil
import com.draretro.pda.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable entry point; scanCode carries a code delivered from outside, onConsumed is called
 * once that code has been handed to a lookup, and onOpenCamera is wired to the camera button in
 * the scan card.
 */
@Composable
fun ProductScreen(scanCode: String?, onConsumed: () -> Unit, onOpenCamera: () -> Unit = ProductScreenNoOp) {
    val context = LocalContext.current
    // Coroutines launched on this scope are cancelled when ProductScreen leaves the composition,
    // so a request that finishes after that never writes to these states.
    val scope = rememberCoroutineScope()

    // ---- 扫码/查询状态 ----
    val manual = remember { mutableStateOf("") }
    // The code that was actually queried, trimmed; it is set by doLookup, not by typing, and
    // createAndList reads it as the new product's barcode.
    val barcode = remember { mutableStateOf("") }
    // Shared by every request path; while true, the buttons and pickers are disabled and a
    // progress bar shows, so the UI cannot start a second request on top of a running one.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val err = remember { mutableStateOf(false) }
    // Null until the first successful lookup; while null, only the placeholder card is shown, and
    // once set its inLibrary flag chooses which action buttons appear.
    val lookup = remember { mutableStateOf<Api.Lookup?>(null) }

    // ---- 表单 ----
    val fName = remember { mutableStateOf("") }
    val fPrice = remember { mutableStateOf("") }
    val fCost = remember { mutableStateOf("") }
    val fSuggest = remember { mutableStateOf("") }
    // Starts at the piece unit; applyLookup replaces it with the looked-up unit or a default
    // chosen by the weighted flag.
    val fUnit = remember { mutableStateOf("件") }
    val fSpec = remember { mutableStateOf("") }
    val fBrand = remember { mutableStateOf("") }
    val fImage = remember { mutableStateOf("") }
    val fWeighted = remember { mutableStateOf(false) }
    // Category id and display name are kept as separate states, so the name can be filled in later
    // from the category list without touching the id.
    val fCatId = remember { mutableStateOf("") }
    val fCatName = remember { mutableStateOf("") }
    val cats = remember { mutableStateOf<List<Api.Cat>>(emptyList()) }

    // ---- 入库：本次累计清单 ----
    val fCount = remember { mutableStateOf("") }
    // Keyed by productId, so each product appears at most once and repeat adds merge into one entry.
    val inboundItems = remember { mutableStateOf<Map<String, Api.InboundItem>>(emptyMap()) }
    val fSupplier = remember { mutableStateOf("") }
    val fInboundNote = remember { mutableStateOf("") }
    val showInboundDetail = remember { mutableStateOf(false) }

    // Keyed on Unit, so the category list loads once per time the screen enters composition; until
    // it arrives, cats stays empty and the category hint below is shown.
    LaunchedEffect(Unit) { cats.value = withContext(Dispatchers.IO) { loadCategories() } }
    // 按 fCatId 在分类列表里补全分类名
    LaunchedEffect(cats.value, fCatId.value) {
        // Only fills a blank name. This covers a lookup that finishes before the categories load:
        // applyLookup then finds no match and leaves the name empty, and this effect fills it in
        // when cats changes. A name that is already set is never overwritten.
        if (fCatId.value.isNotBlank() && fCatName.value.isBlank()) {
            cats.value.firstOrNull { it.id == fCatId.value }?.let { fCatName.value = it.name }
        }
    }

    // This local version shadows the top-level say inside ProductScreen and writes msg and err
    // directly.
    fun say(text: String, isErr: Boolean = false) { msg.value = text; err.value = isErr }

    // 实际执行一次查询（手动输入 / 全局扫码 共用）
    fun doLookup(code: String) = doLookup(scope, barcode, busy, msg, err, lookup, fName, fPrice, fCost, fSuggest,
        fUnit, fSpec, fBrand, fImage, fWeighted, fCatId, cats, fCatName, inboundItems, code)

    // 查询按钮（读输入框）
    val lookupAction = DoLookupAction(manual, scope, barcode, busy, msg, err, lookup, fName, fPrice, fCost,
        fSuggest, fUnit, fSpec, fBrand, fImage, fWeighted, fCatId, cats, fCatName, inboundItems)
    // Trims and checks the typed code first; only non-blank input reaches lookupAction, and blank
    // input only shows an error message.
    val queryAction: () -> Unit = {
        val code = manual.value.trim()
        if (code.isBlank()) say("请输入条码", isErr = true) else lookupAction()
    }

    // 外部传入的扫码结果：自动查询，然后通知已消费
    LaunchedEffect(scanCode) {
        // The effect is keyed on scanCode, so it reruns only when the value changes and an
        // identical value arriving twice in a row does not rerun it. doLookup only launches a
        // coroutine and returns, so onConsumed runs before the query result arrives.
        if (!scanCode.isNullOrBlank()) { doLookup(scanCode); onConsumed() }
    }

    // 拍照临时文件
    val cameraFile = remember { ImageUtil.newCameraFile(context) }

    // 拍照回调：压缩上传后写入图片地址
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) { say("已取消拍照"); return@rememberLauncherForActivityResult }
        // Only reached when the capture reports ok; a cancelled capture just sets a non-error
        // message.
        scope.launch { takePic(context, cameraFile, msg, err, scope, busy, fImage) }
    }
    // 相册回调
    val pickPic = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { say("已取消选择"); return@rememberLauncherForActivityResult }
        // A null uri means the user backed out of the picker; only a real uri is passed on to
        // pickPicture.
        scope.launch { pickPicture(context, uri, msg, err, scope, busy, fImage) }
    }

    // The scan card stays fixed at the top, while the form and inbound list below take the
    // remaining height through weight(1f) and scroll.
    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // ===== 扫码区 =====
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("扫码台", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PdaInput(manual.value, SetManualInput(manual),
                        Modifier.weight(1f), label = "条码", placeholder = "手动输入", keyboardType = KeyboardType.Number)
                    Spacer(Modifier.width(8.dp))
                    // The query and camera buttons share the busy gate with every other action on
                    // the screen.
                    BigButton("查询", queryAction, enabled = !busy.value)
                    Spacer(Modifier.width(6.dp))
                    // 📷 打开相机扫码
                    BigButton("📷", onOpenCamera, enabled = !busy.value, color = Color(0xFF166E8A), compact = true)
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Badge("当前码", MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    // Shows the last queried code from barcode state, not the text field, so
                    // editing the field does not change it until a lookup runs.
                    Text(if (barcode.value.isBlank()) "（还没扫码/输入）" else barcode.value,
                        modifier = Modifier.weight(1f),
                        fontFamily = FontFamily.Monospace, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // 在库/不在库 只看 lookup.inLibrary
                    lookup.value?.let {
                        // The in-library badge depends only on the lookup result's inLibrary flag,
                        // not on whether a productId came back.
                        Badge(if (it.inLibrary) "已在库" else "不在库",
                            if (it.inLibrary) Color(0xFF1B7F4B) else Color(0xFFB26A00))
                    }
                }
                // The progress bar is tied to the same busy flag that disables the buttons.
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                MsgLine(msg.value, err.value)
            }
        }

        // ===== 表单区（滚动，本次入库累计清单在最下方） =====
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // The let block returns the Card's Unit, which is non-null, so the run branch below
            // only shows when lookup is null.
            lookup.value?.let { lr ->
                Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(if (lr.inLibrary) "商品信息（在库）" else "识别结果（待建档）",
                                modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text("来源:" + lr.source,
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row {
                            if (!lr.imageUrl.isNullOrBlank()) {
                                // The thumbnail is drawn only for a non-blank image URL in the
                                // lookup result; a URL typed or uploaded into fImage does not
                                // change it.
                                AsyncImage(model = Settings.thumbUrlFor(lr.imageUrl), contentDescription = "商品图",
                                    modifier = Modifier.size(96.dp).padding(end = 10.dp))
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Kv("原名称", lr.name ?: "—")
                                Kv("原条码", lr.barcode, true)
                                // The price suffix marks that a product that is not in the library
                                // has no stored store price.
                                Kv("库里售价", money(lr.price) + (if (lr.inLibrary) "" else "（无）"))
                                Kv("建议零售", money(lr.suggestPrice))
                            }
                        }
                        // The editable fields below start from the values applyLookup wrote and
                        // are changed only through the listed setter objects.
                        SectionTitle("可修改并保存（★ 本店口径：可改成本价 + 零售价）")
                        Row {
                            PdaInput(fCost.value, SetCostAction(fCost), Modifier.weight(1f),
                                label = "成本价", placeholder = "0.00", keyboardType = KeyboardType.Decimal)
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fPrice.value, SetPriceAction(fPrice), Modifier.weight(1f),
                                label = "零售价", placeholder = "可留空", keyboardType = KeyboardType.Decimal)
                        }
                        Spacer(Modifier.height(6.dp))
                        PdaInput(fName.value, SetNameAction(fName), Modifier.fillMaxWidth(),
                            label = "名称", placeholder = "商品名称（必填）")
                        Spacer(Modifier.height(6.dp))
                        Row {
                            PickField(fUnit.value, COMMON_UNITS, SetUnitAction(fUnit), Modifier.weight(1f),
                                "单位", busy = busy.value, title = "选择单位")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fSpec.value, SetSpecLambda(fSpec), Modifier.weight(1f),
                                label = "规格", placeholder = "如 500g")
                        }
                        Spacer(Modifier.height(6.dp))
                        Row {
                            PdaInput(fBrand.value, SetBrandLambda(fBrand), Modifier.weight(1f), label = "品牌")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fSuggest.value, SetSuggestLambda(fSuggest), Modifier.weight(1f),
                                label = "建议价", keyboardType = KeyboardType.Decimal)
                        }
                        Spacer(Modifier.height(6.dp))
                        CatPicker("分类", fCatId.value, fCatName.value, cats.value, busy.value,
                            CategorySelectLambda(fCatId, fCatName), Modifier.fillMaxWidth())
                        // Category is optional: saveExisting and createAndList turn a blank id
                        // into null.
                        if (cats.value.isEmpty()) {
                            Text("（分类列表没加载出来，可留空；留空不影响建档）",
                                modifier = Modifier.padding(top = 3.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(fWeighted.value, SetWeightedLambda(fWeighted))
                            Text("称重类（水果蔬菜等，可无条码）", fontSize = 13.sp)
                        }
                        SectionTitle("商品图（拍照/相册 ⇒ 自动压缩上传）")
                        PdaInput(fImage.value, SetImageLambda(fImage), Modifier.fillMaxWidth(),
                            label = "图片", placeholder = "拍照后自动填入", fontSize = 13f)
                        Spacer(Modifier.height(6.dp))
                        Row {
                            BigButton("📷 拍照", OpenCameraAction(takePic, context, cameraFile, msg, err),
                                Modifier.weight(1f), enabled = !busy.value)
                            Spacer(Modifier.width(8.dp))
                            BigButton("🖼 相册", PickPictureAction(pickPic), Modifier.weight(1f),
                                enabled = !busy.value, color = Color(0xFF5B6472))
                        }
                        SectionTitle("入库数量（可选 · 填了就走验收单入库，数量可累加）")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            NumField(fCount.value, SetFCountInput(fCount), "数量（可留空）", Modifier.weight(1f),
                                label = "入库")
                            Spacer(Modifier.width(8.dp))
                            BigButton("清空", ClearFCountAction(fCount), color = Color(0xFF5B6472), compact = true)
                        }
                        // countVal parses the trimmed count text; any parseable number, including
                        // 0, shows the accumulate hint, and only blank or unparseable text shows
                        // the default hint. For example, "2.5" with unit text blank shows the
                        // count with the piece unit.
                        val countHint = if (countVal(fCount) != null)
                            "✓ 会累加入库 ${qty(countVal(fCount))} ${fUnit.value.ifBlank { "件" }}（点「验收入库」或「上架+入库」生效）"
                        else "留空 = 只上架、不入库（默认累加 1 件）"
                        // The blank-field text mentions a default of 1 piece: shelving and creating
                        // with a blank count add 1 (addInboundAfterListed).
                        Text(countHint, modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        SectionTitle("操作")
                        // Existing products get save, list-plus-inbound, confirm-receipt and
                        // cancel-listing; products not in the library only get the create-and-list
                        // button.
                        if (lr.inLibrary) {
                            Row {
                                BigButton("💾 保存改价", SaveExistingAction(lr, scope, fName, fPrice, fCost, fSuggest,
                                    fUnit, fSpec, fBrand, fImage, fWeighted, fCatId, msg, err, busy),
                                    Modifier.weight(1f), enabled = !busy.value)
                                Spacer(Modifier.width(8.dp))
                                // The label follows countVal, so it switches as soon as the count
                                // field holds a parseable number.
                                BigButton(if (countVal(fCount) != null) "✅ 上架 + 入库" else "✅ 本店上架",
                                    AddInboundAction(scope, lr, busy, fName, fCount, inboundItems, msg, err),
                                    Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF1B7F4B))
                            }
                            Spacer(Modifier.height(8.dp))
                            Row {
                                BigButton("📦 验收入库", ConfirmInboundAction(scope, lr, busy, fCount, fName, inboundItems,
                                    msg, err, fSupplier, fInboundNote),
                                    Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF166E8A))
                                Spacer(Modifier.width(8.dp))
                                BigButton("🚫 取消上架", CancelInboundAction(scope, busy, lr, msg, err),
                                    Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF8A5A00))
                            }
                        } else {
                            // Gets the whole form state plus lookup, cats and fCatName, because
                            // createAndList runs a fresh lookup after creating the product.
                            BigButton(if (countVal(fCount) != null) "➕ 建档并上架 + 入库" else "➕ 建档并上架",
                                CreateAndListAction(scope, fWeighted, barcode, fName, fPrice, fCost, fSuggest, fUnit, fSpec,
                                    fBrand, fImage, fCatId, msg, err, busy, fCount, inboundItems, lookup, cats, fCatName),
                                Modifier.fillMaxWidth(), enabled = !busy.value)
                        }
                    }
                }
            } ?: run {
                Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("扫码或输入条码后显示商品信息", modifier = Modifier.padding(12.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }

            // ===== 本次入库清单（有内容时显示） =====
            if (inboundItems.value.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF6EE))) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("本次待入库", modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            // Items are the map size and the total is the sum of quantities; for
                            // example, entries of 2.0 and 1.5 show 2 items and a total of 3.5.
                            Text("${totalInboundItems(inboundItems)} 项 / 共 ${qty(totalInboundQty(inboundItems))} 件",
                                color = Color(0xFF1B7F4B), fontSize = 13.sp)
                            Spacer(Modifier.width(6.dp))
                            BigButton(if (showInboundDetail.value) "收起" else "展开",
                                ToggleInboundDetailAction(showInboundDetail),
                                color = Color(0xFF5B6472), compact = true)
                        }
                        if (showInboundDetail.value) {
                            Spacer(Modifier.height(6.dp))
                            // Kotlin's map plus builds a LinkedHashMap, so rows stay in
                            // first-added order and adding to an existing product keeps its
                            // position.
                            for (item in inboundItems.value.values) {
                                Row(modifier = Modifier.padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(item.productName, fontSize = 13.sp, maxLines = 1,
                                            overflow = TextOverflow.Ellipsis)
                                        Text(item.barcode, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 11.sp)
                                    }
                                    // The quantity field shows the entry's current quantity
                                    // formatted by qty; edits go through InboundQuantityLambda for
                                    // this item.
                                    NumField(qty(item.quantity), InboundQuantityLambda(item, inboundItems),
                                        modifier = Modifier.width(80.dp), label = "数量")
                                    Spacer(Modifier.width(6.dp))
                                    // The card disappears once the map is empty.
                                    BigButton("删除", RemoveInboundAction(item, inboundItems),
                                        color = Color(0xFF8A5A00), compact = true)
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row {
                            PdaInput(fSupplier.value, SetSupplierLambda(fSupplier), Modifier.weight(1f),
                                label = "供应商", placeholder = "可留空")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fInboundNote.value, SetInboundNoteLambda(fInboundNote), Modifier.weight(1f),
                                label = "备注", placeholder = "可留空")
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }

}

/** 各状态的写入 */
private fun setMessage(message: MutableState<String>, value: String) { message.value = value }
/**
 * Thin writers and readers over single states, so code outside the composable can read and update
 * them through plain calls.
 */
private fun setError(isError: MutableState<Boolean>, value: Boolean) { isError.value = value }
internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
internal fun setWeighted(weighted: MutableState<Boolean>, value: Boolean) { weighted.value = value }
private fun setLookup(lookup: MutableState<Api.Lookup?>, value: Api.Lookup?) { lookup.value = value }
internal fun setName(productName: MutableState<String>, value: String) { productName.value = value }
internal fun setPrice(priceText: MutableState<String>, value: String) { priceText.value = value }
internal fun setCost(costText: MutableState<String>, value: String) { costText.value = value }
internal fun setSuggest(suggestPriceText: MutableState<String>, value: String) { suggestPriceText.value = value }
internal fun setUnit(unitText: MutableState<String>, value: String) { unitText.value = value }
internal fun setSpec(specText: MutableState<String>, value: String) { specText.value = value }
internal fun setBrand(brandText: MutableState<String>, value: String) { brandText.value = value }
internal fun setImage(imageUrlText: MutableState<String>, value: String) { imageUrlText.value = value }
internal fun setCategoryId(categoryId: MutableState<String>, value: String) { categoryId.value = value }
internal fun setCategoryName(categoryName: MutableState<String>, value: String) { categoryName.value = value }
/**
 * Replaces the whole map. The default mutableStateOf policy compares by equality, so setting an
 * equal map triggers no recomposition.
 */
internal fun setInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>, value: Map<String, Api.InboundItem>) { inboundItems.value = value }
internal fun setSupplier(supplierName: MutableState<String>, value: String) { supplierName.value = value }
internal fun setInboundNote(inboundNote: MutableState<String>, value: String) { inboundNote.value = value }
internal fun getInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>): Map<String, Api.InboundItem> = inboundItems.value
internal fun nameValue(productName: MutableState<String>): String = productName.value
internal fun setShowInboundDetail(show: MutableState<Boolean>, value: Boolean) { show.value = value }
internal fun isShowInboundDetail(show: MutableState<Boolean>): Boolean = show.value

/** 显示提示信息，并标记是否为错误 */
internal fun say(message: MutableState<String>, isError: MutableState<Boolean>, text: String, error: Boolean = false) {
    // Message and error flag are always written together, so a plain message also clears a
    // previous error colour.
    setMessage(message, text)
    setError(isError, error)
}

/** 新增/累加一项入库商品 */
private fun addInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String, name: String, barcode: String, qty: Double, costPrice: Double = 0.0) {
    // A blank product code or a quantity of zero or less leaves the list unchanged; for example, a
    // count of "0" adds nothing.
    if (code.isBlank() || qty <= 0.0) return
    val m = inboundItems.value
    val it = m[code]
    // An existing code keeps its first name, barcode and cost price; only the quantity grows, e.g.
    // 2.0 + 1.5 = 3.5.
    val nm = if (it == null) m + (code to Api.InboundItem(code, name, barcode, qty, costPrice)) else m + (code to it.copy(quantity = it.quantity + qty))
    // A new map instance is written each time and the old map is never mutated, so earlier
    // snapshots such as the list taken in submitInbound stay unchanged.
    setInboundItems(inboundItems, nm)
}
/** 删除一项入库商品 */
internal fun removeInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String) {
    // Removing a code that is not present yields an equal map, which the state's equality check
    // ignores.
    setInboundItems(inboundItems, inboundItems.value - code)
}
/** 清空待入库清单 */
private fun clearInbound(inboundItems: MutableState<Map<String, Api.InboundItem>>) { setInboundItems(inboundItems, emptyMap()) }
/** 合计待入库数量 */
private fun totalInboundQty(inboundItems: MutableState<Map<String, Api.InboundItem>>): Double = inboundItems.value.values.sumOf { it.quantity }
/** 待入库行数 */
private fun totalInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>): Int = inboundItems.value.size
/** 解析数量输入框，无法解析时为 null */
internal fun countVal(countText: MutableState<String>): Double? = countText.value.trim().toDoubleOrNull()

/** 把商品累加进待入库清单（数量缺省为 1），返回"已累加入库"提示后缀 */
internal suspend fun addInboundAfterListed(countText: MutableState<String>, inboundItems: MutableState<Map<String, Api.InboundItem>>, code: String, name: String, barcode: String): String {
    // Blank and unparseable text both fall back to 1.0; for example, "abc" adds one unit.
    val count = countVal(countText) ?: 1.0
    // Without a product id there is nothing to key the entry on, so no entry is made and the
    // suffix is empty.
    if (code.isBlank()) return ""
    addInbound(inboundItems, code, name, barcode, count)
    // For example, adding 2 when the list already holds 3 units over 2 products, one of them this
    // product, reports 2 added and a total of 5 over 2 items.
    return "｜📦 已累加入库 ${qty(count)}，当前待入库共 ${qty(totalInboundQty(inboundItems))} / ${totalInboundItems(inboundItems)} 项"
}

/** 提交入库验收单（清单为空时只提示；成功后清空清单、供应商和备注） */
internal fun submitInbound(
    scope: CoroutineScope, inboundItems: MutableState<Map<String, Api.InboundItem>>,
    message: MutableState<String>, isError: MutableState<Boolean>, busy: MutableState<Boolean>,
    supplierName: MutableState<String>, inboundNote: MutableState<String>,
) {
    // An empty list is rejected before busy is touched, so nothing is sent.
    if (inboundItems.value.isEmpty()) { say(message, isError, "还没有入库商品", true); return }
    // Busy is set before the launch, so the buttons disable within the same frame as the click.
    setBusy(busy, true); say(message, isError, "提交验收单…")
    scope.launch {
        // Takes the entries of the map current at launch time; the map is immutable, so later
        // changes to the state do not alter this list.
        val items = inboundItems.value.values.toList()
        // Calls the three-argument submitInbound overload on the IO dispatcher; its first element
        // is the response object, null on failure, and the second is the error text.
        val (j, err) = withContext(Dispatchers.IO) { submitInbound(items, supplierName, inboundNote) }
        val res = if (j != null) {
            // A response without a receipt number still counts as success and shows an empty
            // number.
            val no = j.get("inbound_no")?.asString ?: ""
            // Supplier and note are cleared only on success, so a failed submit keeps the list and
            // fields for a retry.
            clearInbound(inboundItems); setSupplier(supplierName, ""); setInboundNote(inboundNote, "")
            "✓ 验收完成：单号 $no"
        } else "⚠ 验收单提交失败：$err"
        // The error flag is derived from the warning prefix of the result text, so success and
        // failure share one exit path that also clears busy.
        setBusy(busy, false); say(message, isError, res, res.startsWith("⚠"))
    }
}

/** lookup 成功后回填各字段（含售价） */
private fun applyLookup(
    lookup: MutableState<Api.Lookup?>, productName: MutableState<String>, priceText: MutableState<String>,
    costText: MutableState<String>, suggestPriceText: MutableState<String>, unitText: MutableState<String>,
    specText: MutableState<String>, brandText: MutableState<String>, imageUrlText: MutableState<String>,
    weighted: MutableState<Boolean>, categoryId: MutableState<String>, categories: MutableState<List<Api.Cat>>,
    categoryName: MutableState<String>, l: Api.Lookup,
) {
    // Storing the result first switches the form card on and selects the in-library or create
    // button set.
    setLookup(lookup, l)
    setName(productName, l.name.orEmpty())
    // Missing prices become empty text rather than 0, so the fields show their placeholders.
    setPrice(priceText, l.price?.let { money(it) }.orEmpty())
    setCost(costText, l.cost?.let { money(it) }.orEmpty())
    setSuggest(suggestPriceText, l.suggestPrice?.let { money(it) }.orEmpty())
    // The lookup's unit wins; with none, weighted items default to the jin unit and others to the
    // piece unit.
    setUnit(unitText, l.unit ?: if (l.isWeighted) "斤" else "件")
    setSpec(specText, l.spec.orEmpty())
    setBrand(brandText, l.brand.orEmpty())
    setImage(imageUrlText, l.imageUrl.orEmpty())
    setWeighted(weighted, l.isWeighted)
    setCategoryId(categoryId, l.categoryId.orEmpty())
    // Must follow setCategoryId, because it reads categoryId.value back. If categories have not
    // loaded yet, the name is left blank for the LaunchedEffect in ProductScreen to fill later.
    setCategoryName(categoryName, categories.value.firstOrNull { it.id == categoryId.value }?.name.orEmpty())
}

// ============ 核心流程 ============

internal fun doLookup(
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
    // Surrounding whitespace is dropped before the query; an empty code returns without any
    // message or busy change.
    val b = barcode.trim()
    if (b.isEmpty()) return
    // Records the queried code right away, so the current-code row updates even if the lookup then
    // fails.
    query.value = b
    busy.value = true
    // Busy and the pending message are set synchronously, before the coroutine starts.
    say(msg, err, "查询中…")
    scope.launch {
        // lookupCode returns a pair whose first item is null on failure; the second item is then
        // shown as the reason.
        val (lk, errText) = withContext(Dispatchers.IO) { lookupCode(b) }
        // Busy is cleared before branching, so both the failure and success paths release the
        // buttons.
        busy.value = false
        if (lk == null) {
            say(msg, err, "查询失败：$errText", true)
            return@launch
        }
        // On failure the form keeps its previous values, because applyLookup only runs on success.
        applyLookup(
            lookupState, fName, fPrice, fCost, fSuggest, fUnit, fSpec, fBrand, fImage, fWeighted,
            fCatId, cats, fCatName, lk
        )
        // Every successful lookup of a library product with a productId adds 1 to its inbound
        // entry; for example, scanning the same item three times leaves one row with quantity 3.0.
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
            // Codes that are not in the library add nothing to the inbound list; the form is only
            // prefilled for the create flow.
            say(msg, err, "☆ 库里没有这个条码（${lk.source}）：已用识别结果预填，核对后「建档并上架」")
        }
    }
}

// ============ 上传图片（压缩后）============

internal fun upload(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    err: MutableState<Boolean>,
    fImage: MutableState<String>,
    bytes: ByteArray,
) {
    // Unlike the other flows, busy is set inside the coroutine, so it turns on only once the
    // coroutine is dispatched.
    scope.launch {
        busy.value = true
        say(msg, err, "压缩并上传中…")
        // compressAndUpload returns a triple of URL, error text and size; a null URL means
        // failure.
        val (url, errText, size) = withContext(Dispatchers.IO) { compressAndUpload(bytes) }
        busy.value = false
        if (url == null) {
            say(msg, err, "上传失败：$errText", true); return@launch
        }
        // Only the form field changes, and the success message says the picture takes effect after
        // saving.
        fImage.value = url
        // For an integral size this is integer division, so 153600 becomes 150 and anything under
        // 1024 shows 0KB.
        say(msg, err, "✓ 图片已上传（${size / 1024}KB）—— 保存后生效")
    }
}

// ============ 保存改动（已录入的真商品） ============

internal fun saveExisting(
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
    // Without a productId there is nothing to update, so the function returns without any message.
    val pid = lookup.productId ?: return
    val bc = lookup.barcode
    // A blank or unparseable retail price becomes 0.0, while cost and suggested price become null,
    // so they can be sent as absent. A blank category id becomes null.
    val edit = Api.ProductEdit(
        barcode = bc,
        name = fName.value.trim(),
        price = fPrice.value.toDoubleOrNull() ?: 0.0,
        cost = fCost.value.toDoubleOrNull(),
        suggestPrice = fSuggest.value.toDoubleOrNull(),
        unit = fUnit.value.trim(),
        spec = fSpec.value.trim(),
        brand = fBrand.value.trim(),
        imageUrl = fImage.value.trim(),
        isWeighted = fWeighted.value,
        categoryId = fCatId.value.takeIf { it.isNotBlank() },
    )
    // Both checks run before busy is set, so a rejected edit never disables the buttons.
    if (edit.name.isEmpty()) {
        say(msg, err, "商品名称不能为空", true); return
    }
    if (edit.price < 0) {
        say(msg, err, "零售价不能为负", true); return
    }
    scope.launch {
        busy.value = true
        say(msg, err, "保存中…")
        // Calls the two-argument saveExisting overload on the IO dispatcher; it returns a success
        // flag and the error text.
        val (ok, errText) = withContext(Dispatchers.IO) { saveExisting(pid, edit) }
        busy.value = false
        // The success flag also sets the error colour, through !ok.
        say(
            msg,
            err,
            if (ok) "✓ 已保存（成本价 / 零售价 已更新）" else "保存失败：$errText",
            !ok
        )
    }
}

// Creates the product record, lists it in this store, then books the entered count as inbound.
internal fun createAndList(
    scope: CoroutineScope, fWeightedState: MutableState<Boolean>, barcodeState: MutableState<String>,
    fNameState: MutableState<String>, fPriceState: MutableState<String>, fCostState: MutableState<String>,
    fSuggestState: MutableState<String>, fUnitState: MutableState<String>, fSpecState: MutableState<String>,
    fBrandState: MutableState<String>, fImageState: MutableState<String>, fCatIdState: MutableState<String>,
    msgState: MutableState<String>, errState: MutableState<Boolean>, busyState: MutableState<Boolean>,
    fCountState: MutableState<String>, inboundItemsState: MutableState<Map<String, Api.InboundItem>>,
    lookupState: MutableState<Api.Lookup?>, catsState: MutableState<List<Api.Cat>>, fCatNameState: MutableState<String>,
) {
    // These are property delegates over the passed states, so each read gets the current value.
    // The var delegates for fCount, busy, msg and err write straight back into the shared states.
    val barcode by barcodeState; val fName by fNameState; val fPrice by fPriceState
    val fCost by fCostState; val fSuggest by fSuggestState; val fUnit by fUnitState
    val fSpec by fSpecState; val fBrand by fBrandState; val fImage by fImageState
    val fWeighted by fWeightedState; val fCatId by fCatIdState; var fCount by fCountState
    var busy by busyState; var msg by msgState; var err by errState

    // Writes msg and err through the delegates, matching the top-level say.
    fun say(t: String, e: Boolean = false) { msg = t; err = e }

    // Weighted goods are created with an empty barcode, whatever was scanned.
    val code = if (fWeighted) "" else barcode.trim()
    val name = fName.trim()
    val sellPrice = fPrice.toDoubleOrNull() ?: 0.0
    val cost = fCost.toDoubleOrNull()
    val suggest = fSuggest.toDoubleOrNull()
    // A blank unit falls back to the piece unit, the same default the count hint uses.
    val unit = fUnit.trim().ifBlank { "件" }
    val spec = fSpec.trim(); val brand = fBrand.trim(); val image = fImage.trim()
    val weighted = fWeighted; val catId = fCatId.ifBlank { null }
    // Arguments are positional; they must match the order used by the named-argument ProductEdit
    // call in saveExisting: barcode, name, price, cost, suggestPrice, unit, spec, brand, imageUrl,
    // isWeighted, categoryId.
    val edit = Api.ProductEdit(code, name, sellPrice, cost, suggest, unit, spec, brand, image, weighted, catId)
    // Validation runs after the edit is built but before busy is set, so a rejected form leaves
    // the screen idle.
    if (name.isEmpty()) { say("请填商品名称", true); return }
    if (edit.price < 0) { say("零售价不能为负（可留空 = 待定价）", true); return }
    scope.launch {
        busy = true; say("建档中…")
        // createProductTask returns the new SKU or null together with an error; on failure the
        // flow stops before any listing.
        val (sku, createErr) = withContext(Dispatchers.IO) { createProductTask(edit) }
        // Busy must be cleared on this early exit too, or the screen would stay locked.
        if (sku == null) { busy = false; say("建档失败：$createErr", true); return@launch }
        say("建档成功，正在本店上架…")
        // Listing the new SKU in this store is a separate call and can fail after the product
        // record already exists.
        val (ok, listMsg) = withContext(Dispatchers.IO) { markBranchActive(sku) }
        // 上架成功后把"本次录入数量"登记为入库单明细；仅上架 ok 才入账。
        val inboundResult = if (ok) {
            // The inbound entry is keyed by the new SKU, with the name and barcode re-read from
            // state after the awaits.
            addInboundAfterListed(fCountState, inboundItemsState, sku, fName.trim(), barcode.trim())
        } else ""
        // Busy is cleared before the refresh lookup, which sets it again at once.
        busy = false
        say(if (ok) "✓ 已建档并在本店上架（$listMsg）${inboundResult}"
            else "已建档，但上架失败：$listMsg", !ok)
        // Runs whether listing succeeded or not, so the count never carries over to the next
        // product.
        fCount = ""  // 录完一条就清，省得下个商品带着上次数量
        // The refresh queries the barcode, or the name when the barcode is blank, and writes the
        // result back into lookup and the form. If that result is in the library with a productId,
        // doLookup also adds 1 to its inbound entry, as it does for any such lookup.
        doLookup(scope, barcodeState, busyState, msgState, errState, lookupState, fNameState, fPriceState,
            fCostState, fSuggestState, fUnitState, fSpecState, fBrandState, fImageState, fWeightedState,
            fCatIdState, catsState, fCatNameState, inboundItemsState, barcode.ifBlank { fName })
    }
}
