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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProductScreen(scanCode: String?, onConsumed: () -> Unit, onOpenCamera: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // ---- 扫码/查询状态 ----
    val manual = remember { mutableStateOf("") }
    val barcode = remember { mutableStateOf("") }
    // One flag is shared by lookup, upload, save, shelve and inbound submit. While any of these
    // runs, all guarded buttons are disabled together.
    val busy = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf("") }
    val err = remember { mutableStateOf(false) }
    val lookup = remember { mutableStateOf<Api.Lookup?>(null) }

    // ---- 表单 ----
    val fName = remember { mutableStateOf("") }
    val fPrice = remember { mutableStateOf("") }
    val fCost = remember { mutableStateOf("") }
    val fSuggest = remember { mutableStateOf("") }
    val fUnit = remember { mutableStateOf("件") }
    val fSpec = remember { mutableStateOf("") }
    val fBrand = remember { mutableStateOf("") }
    val fImage = remember { mutableStateOf("") }
    val fWeighted = remember { mutableStateOf(false) }
    val fCatId = remember { mutableStateOf("") }
    val fCatName = remember { mutableStateOf("") }
    val cats = remember { mutableStateOf<List<Api.Cat>>(emptyList()) }

    // ---- 入库：本次累计清单 ----
    val fCount = remember { mutableStateOf("") }
    // Keyed by barcode, so each product appears at most once and repeat adds merge into one entry.
    val inboundItems = remember { mutableStateOf<Map<String, Api.InboundItem>>(emptyMap()) }
    val fSupplier = remember { mutableStateOf("") }
    val fInboundNote = remember { mutableStateOf("") }
    val showInboundDetail = remember { mutableStateOf(false) }

    // Loaded once when the screen enters composition. An empty list leaves the category optional,
    // as the note under the picker says.
    LaunchedEffect(Unit) { cats.value = withContext(Dispatchers.IO) { loadCategories() } }
    // 按 fCatId 在分类列表里补全分类名
    LaunchedEffect(cats.value, fCatId.value) {
        // The name is filled only while it is blank, so a name already chosen in the picker is
        // never overwritten when cats or the id change.
        if (fCatId.value.isNotBlank() && fCatName.value.isBlank()) {
            cats.value.firstOrNull { it.id == fCatId.value }?.let { fCatName.value = it.name }
        }
    }

    // Every message sets both the text and the error flag, so red styling from an earlier error
    // never carries over to a normal message.
    fun say(text: String, isErr: Boolean = false) { msg.value = text; err.value = isErr }

    // 实际执行一次查询（手动输入 / 全局扫码 共用）
    fun doLookup(code: String) {
        busy.value = true; say("")
        scope.launch {
            // The list is read here, before switching to the IO dispatcher, so lookupProduct gets
            // the list as it stood when the lookup started; later changes to inboundItems do not
            // reach that call.
            val items = inboundItems.value
            val r = withContext(Dispatchers.IO) { lookupProduct(code, items) }
            busy.value = false
            // On failure the form, barcode and previous lookup are left unchanged, so the card
            // still shows the last successful result.
            if (r == null) { say("查询失败（网络或接口错误）", true); return@launch }
            barcode.value = r.barcode; lookup.value = r
            // Each pre field wins when it is non-blank, and the product field is only a fallback.
            // For example, pre.name "" with product name "Milk" gives "Milk", and a non-blank
            // pre.name always wins.
            fName.value = r.pre.name.ifBlank { r.product?.name ?: "" }
            // Retail price comes only from the library product and has no pre fallback, so an item
            // not in the library starts with an empty price.
            fPrice.value = r.product?.priceLeast?.stripZeros() ?: ""
            fCost.value = r.pre.costPrice.ifBlank { r.product?.costPrice?.stripZeros() ?: "" }
            fSuggest.value = r.pre.suggestPrice.ifBlank { r.product?.suggestPrice?.stripZeros() ?: "" }
            fUnit.value = r.pre.unit.ifBlank { r.product?.unit ?: "件" }
            fSpec.value = r.pre.spec.ifBlank { r.product?.specType ?: "" }
            fBrand.value = r.pre.brand.ifBlank { r.product?.brand ?: "" }
            fImage.value = r.pre.image.ifBlank { r.product?.image ?: "" }
            // The item counts as weighted if either source says so. Only weightSale == 1 counts as
            // true on the product side.
            fWeighted.value = r.pre.isWeighted || (r.product?.weightSale == 1)
            fCatId.value = r.pre.categoryId.ifBlank { r.product?.categoryId ?: "" }
            // The category name is cleared only when neither source gives an id. The effect above
            // fills a name only while it is blank, so a name left from the previous lookup is kept
            // when the new lookup brings an id.
            if (r.pre.categoryId.isBlank() && r.product?.categoryId.isNullOrBlank()) fCatName.value = ""
            val hint = buildString {
                append(if (r.inLibrary) "该条码已在商品库" else "该条码不在商品库")
                if (r.kouling) append("；匹配到口令商品")
                if (r.pre.hit.isNotBlank()) append("，手机已写入基本资料")
                if (!r.needReview) append("（已资料完善）")
            }
            // A result that still needs review is shown in error styling even though the lookup
            // succeeded.
            say(hint, isErr = r.needReview)
        }
    }

    // 查询按钮（读输入框）
    val queryAction: () -> Unit = {
        val code = manual.value.trim()
        if (code.isBlank()) say("请输入条码", isErr = true) else doLookup(code)
    }

    // 外部传入的扫码结果：自动查询，然后通知已消费
    LaunchedEffect(scanCode) {
        // doLookup only launches a coroutine and returns, so onConsumed runs before the lookup
        // finishes. The effect reruns only when scanCode changes, so scanning the same code twice
        // needs the caller to pass a different value in between, such as null after onConsumed.
        if (!scanCode.isNullOrBlank()) { doLookup(scanCode); onConsumed() }
    }

    // 拍照临时文件
    val cameraFile = remember { ImageUtil.newCameraFile(context) }

    // 拍照回调：压缩上传后写入图片地址
    val takePic = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (!ok) { say("已取消拍照"); return@rememberLauncherForActivityResult }
        scope.launch {
            busy.value = true; say("上传中…")
            val bytes = withContext(Dispatchers.IO) { ImageUtil.compressFromFile(cameraFile) }
            // busy must be reset on this early return, or every button stays disabled.
            if (bytes == null) { busy.value = false; say("图片处理失败", true); return@launch }
            val r = withContext(Dispatchers.IO) { Api.uploadImage(context, bytes) }
            busy.value = false
            // An empty string from uploadImage is treated as failure, and fImage keeps its
            // previous value.
            if (r.isBlank()) { say("上传失败", true) } else { fImage.value = r; say("图片已上传") }
        }
    }
    // 相册回调
    val pickPic = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) { say("已取消选择"); return@rememberLauncherForActivityResult }
        scope.launch {
            busy.value = true; say("上传中…")
            val bytes = withContext(Dispatchers.IO) { ImageUtil.compressFromUri(context, uri) }
            if (bytes == null) { busy.value = false; say("图片处理失败", true); return@launch }
            val r = withContext(Dispatchers.IO) { Api.uploadImage(context, bytes) }
            busy.value = false
            if (r.isBlank()) { say("上传失败", true) } else { fImage.value = r; say("图片已上传") }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(10.dp)) {
        // ===== 扫码区 =====
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("扫码台", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PdaInput(manual.value, { manual.value = it },
                        Modifier.weight(1f), hint = "条码", placeholder = "手动输入", kbType = KeyboardType.Number)
                    Spacer(Modifier.width(8.dp))
                    BigButton("查询", queryAction, enabled = !busy.value)
                    Spacer(Modifier.width(6.dp))
                    // 📷 打开相机扫码
                    BigButton("📷", onOpenCamera, enabled = !busy.value, color = Color(0xFF166E8A), compact = true)
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Badge("当前码", MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                    Text(if (barcode.value.isBlank()) "（还没扫码/输入）" else barcode.value,
                        modifier = Modifier.weight(1f),
                        fontFamily = FontFamily.Monospace, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // 在库/不在库 只看 lookup.inLibrary
                    lookup.value?.let {
                        Badge(if (it.inLibrary) "已在库" else "不在库",
                            if (it.inLibrary) Color(0xFF1B7F4B) else Color(0xFFB26A00))
                    }
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                MsgLine(msg.value, err.value)
            }
        }

        // ===== 表单区（滚动，本次入库累计清单在最下方） =====
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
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
                                AsyncImage(model = Settings.thumbUrlFor(lr.imageUrl), contentDescription = "商品图",
                                    modifier = Modifier.size(96.dp).padding(end = 10.dp))
                            }
                            Column(modifier = Modifier.weight(1f)) {
                                Kv("原名称", lr.name ?: "—")
                                Kv("原条码", lr.barcode, true)
                                // For an item not in the library, a marker is appended after the
                                // price.
                                Kv("库里售价", money(lr.price) + (if (lr.inLibrary) "" else "（无）"))
                                Kv("建议零售", money(lr.suggestPrice))
                            }
                        }
                        SectionTitle("可修改并保存（★ 本店口径：可改成本价 + 零售价）")
                        Row {
                            PdaInput(fCost.value, { fCost.value = it }, Modifier.weight(1f),
                                hint = "成本价", placeholder = "0.00", kbType = KeyboardType.Decimal)
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fPrice.value, { fPrice.value = it }, Modifier.weight(1f),
                                hint = "零售价", placeholder = "可留空", kbType = KeyboardType.Decimal)
                        }
                        Spacer(Modifier.height(6.dp))
                        PdaInput(fName.value, { fName.value = it }, Modifier.fillMaxWidth(),
                            hint = "名称", placeholder = "商品名称（必填）")
                        Spacer(Modifier.height(6.dp))
                        Row {
                            PickField(fUnit.value, COMMON_UNITS, { fUnit.value = it }, Modifier.weight(1f),
                                "单位", null, busy.value, "选择单位")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fSpec.value, { fSpec.value = it }, Modifier.weight(1f),
                                hint = "规格", placeholder = "如 500g")
                        }
                        Spacer(Modifier.height(6.dp))
                        Row {
                            PdaInput(fBrand.value, { fBrand.value = it }, Modifier.weight(1f), hint = "品牌")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fSuggest.value, { fSuggest.value = it }, Modifier.weight(1f),
                                hint = "建议价", kbType = KeyboardType.Decimal)
                        }
                        Spacer(Modifier.height(6.dp))
                        CatPicker("分类", fCatId.value, fCatName.value, cats.value, busy.value,
                            { c -> fCatId.value = c.id; fCatName.value = c.name }, Modifier.fillMaxWidth())
                        if (cats.value.isEmpty()) {
                            Text("（分类列表没加载出来，可留空；留空不影响建档）",
                                modifier = Modifier.padding(top = 3.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(fWeighted.value, { fWeighted.value = it })
                            Text("称重类（水果蔬菜等，可无条码）", fontSize = 13.sp)
                        }
                        SectionTitle("商品图（拍照/相册 ⇒ 自动压缩上传）")
                        PdaInput(fImage.value, { fImage.value = it }, Modifier.fillMaxWidth(),
                            hint = "图片", placeholder = "拍照后自动填入", fontSize = 13f)
                        Spacer(Modifier.height(6.dp))
                        Row {
                            BigButton("📷 拍照", {
                                // Getting the URI for the camera file can throw. The error is
                                // caught so a failure shows a message instead of crashing the
                                // screen.
                                try { takePic.launch(ImageUtil.uriFor(context, cameraFile)) }
                                catch (e: Exception) { say("无法打开相机", true) }
                            }, Modifier.weight(1f), enabled = !busy.value)
                            Spacer(Modifier.width(8.dp))
                            BigButton("🖼 相册", { pickPic.launch("image/*") }, Modifier.weight(1f),
                                enabled = !busy.value, color = Color(0xFF5B6472))
                        }
                        SectionTitle("入库数量（可选 · 填了就走验收单入库，数量可累加）")
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            NumField(fCount.value, { fCount.value = it }, "数量（可留空）", Modifier.weight(1f),
                                title = "入库")
                            Spacer(Modifier.width(8.dp))
                            BigButton("清空", { fCount.value = "" }, color = Color(0xFF5B6472), compact = true)
                        }
                        val countHint = if (countVal(fCount) != null)
                            "✓ 会累加入库 ${qty(countVal(fCount))} ${fUnit.value.ifBlank { "件" }}（点「验收入库」或「上架+入库」生效）"
                        else "留空 = 只上架、不入库（默认累加 1 件）"
                        // The blank-field text mentions a default of 1 piece, but that default
                        // only applies to the inbound-submit button. Shelving and creating with a
                        // blank count add nothing.
                        Text(countHint, modifier = Modifier.padding(top = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        SectionTitle("操作")
                        if (lr.inLibrary) {
                            Row {
                                BigButton("💾 保存改价", {
                                    // Only the name is checked. It is trimmed when sent, while the
                                    // price fields are sent as typed.
                                    if (fName.value.isBlank()) say("名称不能为空", true)
                                    else scope.launch {
                                        busy.value = true
                                        val ok = withContext(Dispatchers.IO) {
                                            Api.updateProduct(lr.barcode, fName.value.trim(), fPrice.value,
                                                fCost.value, fSuggest.value, fUnit.value, fSpec.value, fBrand.value,
                                                fImage.value, fWeighted.value, fCatId.value)
                                        }
                                        busy.value = false
                                        if (ok) say("已保存") else say("保存失败", true)
                                    }
                                }, Modifier.weight(1f), enabled = !busy.value)
                                Spacer(Modifier.width(8.dp))
                                BigButton(if (countVal(fCount) != null) "✅ 上架 + 入库" else "✅ 本店上架", {
                                    scope.launch {
                                        busy.value = true
                                        val ok = withContext(Dispatchers.IO) { Api.shelve(lr.barcode) }
                                        busy.value = false
                                        // Items are added to the inbound list only after shelving
                                        // succeeds. A failed shelve leaves both the list and the
                                        // count field unchanged.
                                        if (!ok) { say("上架失败", true); return@launch }
                                        // Unlike the inbound-submit button, a blank count here
                                        // means shelve only, with nothing added to the list.
                                        val q = countVal(fCount)
                                        if (q != null) {
                                            val old = inboundItems.value[lr.barcode]
                                            // The list is keyed by barcode, so adding again sums
                                            // quantities. For example, 2 already listed plus 3
                                            // entered gives 5, and productName is replaced by the
                                            // current form name.
                                            inboundItems.value = inboundItems.value + (lr.barcode to Api.InboundItem(
                                                barcode = lr.barcode, productName = fName.value,
                                                quantity = (old?.quantity ?: 0.0) + q))
                                            fCount.value = ""
                                            say("已上架，已加入本次入库")
                                        } else say("已上架")
                                    }
                                }, Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF1B7F4B))
                            }
                            Spacer(Modifier.height(8.dp))
                            Row {
                                BigButton("📦 验收入库", {
                                    // A blank, unparsable or non-positive count falls back to 1.
                                    // For example, an empty field with the product already listed
                                    // at 2 submits 3.
                                    val q = countVal(fCount) ?: 1.0
                                    val old = inboundItems.value[lr.barcode]
                                    // The merged list is built before the request, with the
                                    // current product included, and inboundItems is not touched
                                    // until the result comes back. Whatever the list holds at that
                                    // point is then replaced by both branches: it is cleared on
                                    // success and set to this merged list on failure.
                                    val items = inboundItems.value + (lr.barcode to Api.InboundItem(
                                        barcode = lr.barcode, productName = fName.value,
                                        quantity = (old?.quantity ?: 0.0) + q))
                                    scope.launch {
                                        busy.value = true
                                        val ok = withContext(Dispatchers.IO) {
                                            Api.submitInbound(items.values.toList(), fSupplier.value, fInboundNote.value)
                                        }
                                        busy.value = false
                                        if (ok) {
                                            // The supplier and note are cleared only after a
                                            // successful submit, so a failed submit keeps them for
                                            // a retry.
                                            inboundItems.value = emptyMap(); fCount.value = ""
                                            fSupplier.value = ""; fInboundNote.value = ""
                                            say("已验收入库")
                                        } else {
                                            // On failure the current product stays in the list
                                            // with its added quantity, so the count field keeps
                                            // its text while the list already includes that
                                            // amount.
                                            inboundItems.value = items
                                            say("入库失败", true)
                                        }
                                    }
                                }, Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF166E8A))
                                Spacer(Modifier.width(8.dp))
                                BigButton("🚫 取消上架", {
                                    scope.launch {
                                        busy.value = true
                                        val ok = withContext(Dispatchers.IO) { Api.unshelve(lr.barcode) }
                                        busy.value = false
                                        if (ok) say("已取消上架") else say("取消上架失败", true)
                                    }
                                }, Modifier.weight(1f), enabled = !busy.value, color = Color(0xFF8A5A00))
                            }
                        } else {
                            BigButton(if (countVal(fCount) != null) "➕ 建档并上架 + 入库" else "➕ 建档并上架", {
                                if (fName.value.isBlank()) say("名称不能为空", true)
                                else scope.launch {
                                    busy.value = true
                                    // When no id was set, the category is matched by exact name in
                                    // the loaded list. If nothing matches, an empty id is sent,
                                    // which the hint below says is allowed.
                                    val catId = fCatId.value.ifBlank {
                                        cats.value.firstOrNull { it.name == fCatName.value }?.id ?: ""
                                    }
                                    val ok = withContext(Dispatchers.IO) {
                                        // This uses barcode.value rather than lr.barcode. Both are
                                        // set from the same lookup result in doLookup, so they
                                        // name the same code.
                                        Api.createProduct(barcode.value, fName.value.trim(), fPrice.value,
                                            fCost.value, fSuggest.value, fUnit.value, fSpec.value, fBrand.value,
                                            fImage.value, fWeighted.value, catId, fSupplier.value)
                                    }
                                    busy.value = false
                                    if (!ok) { say("建档失败", true); return@launch }
                                    val q = countVal(fCount)
                                    if (q != null) {
                                        val old = inboundItems.value[barcode.value]
                                        inboundItems.value = inboundItems.value + (barcode.value to Api.InboundItem(
                                            barcode = barcode.value, productName = fName.value,
                                            quantity = (old?.quantity ?: 0.0) + q))
                                        fCount.value = ""
                                        say("已建档上架，已加入本次入库")
                                    } else say("已建档上架")
                                }
                            }, Modifier.fillMaxWidth(), enabled = !busy.value)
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
                            // For example, two entries with quantities 5 and 1.5 show 2 items and
                            // a total of 6.5.
                            Text("${totalInboundItems(inboundItems)} 项 / 共 ${qty(totalInboundQty(inboundItems))} 件",
                                color = Color(0xFF1B7F4B), fontSize = 13.sp)
                            Spacer(Modifier.width(6.dp))
                            BigButton(if (showInboundDetail.value) "收起" else "展开",
                                { showInboundDetail.value = !showInboundDetail.value },
                                color = Color(0xFF5B6472), compact = true)
                        }
                        if (showInboundDetail.value) {
                            Spacer(Modifier.height(6.dp))
                            for (item in inboundItems.value.values) {
                                Row(modifier = Modifier.padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(item.productName, fontSize = 13.sp, maxLines = 1,
                                            overflow = TextOverflow.Ellipsis)
                                        Text(item.barcode, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            fontSize = 11.sp)
                                    }
                                    // Any text that parses as a number replaces the quantity,
                                    // including 0 and negatives, which countVal would reject.
                                    // Unparsable text leaves the stored quantity unchanged.
                                    NumField(qty(item.quantity), { v ->
                                        v.toDoubleOrNull()?.let { q ->
                                            inboundItems.value = inboundItems.value +
                                                (item.barcode to item.copy(quantity = q))
                                        }
                                    }, modifier = Modifier.width(80.dp), title = "数量")
                                    Spacer(Modifier.width(6.dp))
                                    // Removal is by barcode key, and the card disappears once the
                                    // map is empty.
                                    BigButton("删除", { inboundItems.value = inboundItems.value - item.barcode },
                                        color = Color(0xFF8A5A00), compact = true)
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        Row {
                            PdaInput(fSupplier.value, { fSupplier.value = it }, Modifier.weight(1f),
                                hint = "供应商", placeholder = "可留空")
                            Spacer(Modifier.width(8.dp))
                            PdaInput(fInboundNote.value, { fInboundNote.value = it }, Modifier.weight(1f),
                                hint = "备注", placeholder = "可留空")
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
    }

}

/** 数量字符串 → 大于 0 的数值；不合法/非正数返回 null */
private fun countVal(fCount: MutableState<String>): Double? =
    fCount.value.toDoubleOrNull()?.takeIf { it > 0 }


/** 清单项数 / 总数量 */
private fun totalInboundItems(inboundItems: MutableState<Map<String, Api.InboundItem>>): Int =
    inboundItems.value.size
/**
 * The sum of all quantities in the list. An empty map gives 0.0.
 */
private fun totalInboundQty(inboundItems: MutableState<Map<String, Api.InboundItem>>): Double =
    inboundItems.value.values.sumOf { it.quantity }
