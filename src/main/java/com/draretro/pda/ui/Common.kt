/*
 * Shared Compose building blocks for the handheld screens: a styled text input, a numeric field
 * built on it, buttons, status and key-value rows, pickers, and number formatting helpers.
 * NumField wraps PdaInput with a decimal keyboard and an input filter, and CatPicker reuses
 * PdaInput as the keyword box inside its dialog. PickField, CatPicker and UnitPackDropdown each
 * keep a remembered open flag as a MutableState and pass that same state to named close and
 * content helpers, so the flag is what links the anchor row to its dialog or menu.
 * UnitPackDropdown keeps the chosen unit per product in CommonUnitState, rewrites entries in the
 * caller's numEdit map when the unit changes, and formats through qty.
 */
package com.draretro.pda.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.draretro.pda.core.Api

import java.util.Locale

/**
 * Read-only list of unit labels, kept in the order declared here.
 */
val COMMON_UNITS: List<String> = listOf(
    "件","袋","包","个","盒","瓶","罐","桶","箱","条","份","提","斤","kg",
    "克","千克","两","板","排","组","套","卷","张","把","支",
)

/**
 * PDA 输入框：圆角、描边外观，可带左侧标签与右侧附件。
 */
@Composable
fun PdaInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "",
    height: Dp = 44.dp,
    fontSize: Float = 14.5f,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    password: Boolean = false,
    trailing: @Composable (() -> Unit)? = null,
    clearOnFocus: Boolean = false,
) {
    // Focus is tracked only to choose the border style. The MutableState itself goes to
    // PdaInputFocusChange, so updates made there restyle the border.
    val focused = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val shape = RoundedCornerShape(9.dp)
    // A focused field gets a 1.5dp primary border. An unfocused field gets a 1dp outline at 55%
    // alpha.
    val border = BorderStroke(
        if (focused.value) 1.5.dp else 1.dp,
        if (focused.value) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.outline.copy(alpha = 0.55f),
    )
    // A disabled field uses a translucent surfaceVariant background instead of surface, so it
    // looks different even when it holds text.
    val bg = if (enabled) MaterialTheme.colorScheme.surface
    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    // Both the Surface and the Row set only a minimum height, so a multi-line field can grow
    // taller but never gets shorter than height.
    Surface(
        modifier = modifier.heightIn(min = height),
        shape = shape,
        color = bg,
        border = border,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = height)
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a null label removes the label and its spacer. An empty string still reserves
            // the 7dp gap.
            if (label != null) {
                Text(
                    label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(7.dp))
            }
            // This weighted Box takes the width left after the label and the trailing slot. The
            // placeholder is drawn underneath the text field in the same box, not through a
            // decoration box.
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while value is exactly empty, so a single space hides
                // it.
                if (value.isEmpty() && placeholder.isNotEmpty()) {
                    Text(
                        placeholder,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                        fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // Every PdaInput uses ImeAction.Done. When password is true, the text is masked
                // but value itself is unchanged.
                BasicTextField(
                    value = value,
                    // Typing, focusing and the IME action each touch ScanFocus, which the keyboard
                    // idle hide in AppRoot reads.
                    onValueChange = PdaInputValueChange(onValueChange),
                    modifier = Modifier
                        .fillMaxWidth()
                        .onFocusChanged(PdaInputFocusChange(clearOnFocus, value, onValueChange, focused)),
                    enabled = enabled,
                    singleLine = singleLine,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold,
                    ),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = keyboardType, imeAction = ImeAction.Done,
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = PdaInputKeyboardAction(keyboardController),
                    ),
                    visualTransformation = if (password)
                        PasswordVisualTransformation() else VisualTransformation.None,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                )
            }
            // The trailing slot gets a 6dp gap and is placed after the weighted box, so it keeps
            // its own width.
            if (trailing != null) {
                Spacer(Modifier.width(6.dp))
                trailing()
            }
        }
    }
}

/**
 * PDA 数字输入框（小数键盘）。
 * 输入不含小数点且数字位数达到 10 位时，清空输入。
 */
@Composable
fun NumField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    height: Dp = 44.dp,
    fontSize: Float = 15f,
    label: String? = null,
    clearOnFocus: Boolean = false,
) {
    // The filter is remembered per onValueChange instance, so passing a new callback rebuilds it
    // instead of forwarding to the old one. It counts digit characters anywhere in the input. For
    // example, "1234567890" has 10 digits and no dot, so it is replaced with "". "123456789.0"
    // contains a dot and passes through, and "123456789" has only 9 digits and passes through.
    val clearLongNumbers: (String) -> Unit = remember(onValueChange) {
        { input: String ->
            // 数字达 10 位且无小数点时清空
            val count = input.count { it.isDigit() }
            if (count >= 10 && !input.contains('.')) {
                onValueChange("")
            } else {
                onValueChange(input)
            }
        }
    }

    // NumField does not forward enabled, password, trailing or singleLine, so the field is always
    // enabled, unmasked and single-line.
    PdaInput(
        value = value,
        onValueChange = clearLongNumbers,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        height = height,
        fontSize = fontSize,
        keyboardType = KeyboardType.Decimal,
        clearOnFocus = clearOnFocus,
    )
}

/** 大号按钮：按文字长度自适应字号，最多两行 */
@Composable
fun BigButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    color: Color = MaterialTheme.colorScheme.primary,
    compact: Boolean = false,
) {
    // Font size depends on String.length, which counts UTF-16 chars. Compact buttons always use
    // 13.5. Otherwise 6 chars or fewer gives 15, 7 to 10 gives 14, and anything longer gives 13.5.
    val fs = when {
        compact -> 13.5f
        text.length <= 6 -> 15.0f
        text.length <= 10 -> 14.0f
        else -> 13.5f
    }
    // The minimum height is 44dp for compact buttons and 48dp otherwise. Taller text may grow the
    // button.
    Button(
        onClick = onClick, modifier = modifier.heightIn(min = if (compact) 44.dp else 48.dp),
        enabled = enabled, shape = RoundedCornerShape(9.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = if (compact) 4.dp else 5.dp),
    ) {
        // Line height is the font size plus 3, for example 15 becomes 18sp. Text wraps to at most
        // two lines, then ends with an ellipsis.
        Text(
            text, fontSize = fs.sp, fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center, lineHeight = (fs + 3).sp,
            softWrap = true, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** 操作状态消息框 */
@Composable
fun MsgLine(text: String, isError: Boolean = false) {
    // Blank text composes nothing, so callers can always place a MsgLine and hide it by passing an
    // empty or blank message.
    if (text.isBlank()) return
    // isError alone selects both the background color and the text color.
    val bg = Color(if (isError) 0xFFFDECEC else 0xFFEAF6EE)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        shape = RoundedCornerShape(8.dp), color = bg,
    ) {
        Text(
            text, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            color = Color(if (isError) 0xFFB3261E else 0xFF17663A),
            fontSize = 12.5.sp,
        )
    }
}

/**
 * A key and value row. The key column is a fixed 78dp wide, and the value takes the remaining
 * width and may wrap. A blank value shows a dash. mono switches the value to a monospace font, and
 * highlight makes it bold.
 */
@Composable
fun Kv(k: String, v: String, mono: Boolean = false, highlight: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Text(k, modifier = Modifier.width(78.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Text(
            if (v.isBlank()) "—" else v,
            modifier = Modifier.weight(1f),
            fontSize = 14.sp,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.Normal,
            fontFamily = if (mono) FontFamily.Monospace else null,
        )
    }
}

/**
 * A null value gives a dash. Otherwise the value has two decimals with Locale.US, so the separator
 * is always a dot, for example 3.456 becomes "3.46".
 */
fun money(v: Double?): String = if (v == null) "—" else "%.2f".format(Locale.US, v)
/**
 * The value is rounded to three decimals, then trailing zeros and a trailing dot are stripped. For
 * example, 2.0 goes "2.000" to "2." to "2", 1.25 becomes "1.25", 0.0 becomes "0", and 1.23456
 * becomes "1.235".
 */
fun qty(v: Double?): String = if (v == null) "—"
    else "%.3f".format(Locale.US, v).trimEnd('0').trimEnd('.')

/**
 * The Context comes from LocalContext, which is why this must be called from composable code. A
 * toast is shown each time this call runs during composition.
 */
@Composable
fun toast(msg: String) {
    Toast.makeText(LocalContext.current, msg, Toast.LENGTH_SHORT).show()
}

@Composable
fun SectionTitle(t: String) {
    // A primary-colored, semibold 13sp heading with extra space above it.
    Text(t, modifier = Modifier.padding(top = 9.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

/** 顶部门店信息条：显示当前门店/登录用户 */
@Composable
fun StoreBar(branchName: String, user: String) {
    // A blank branchName shows the not-logged-in text. The middle title is weighted, so the user
    // name stays at the right edge. Each text is limited to one line with an ellipsis.
    Surface(modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primary) {
        Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(
                "🏪 " + if (branchName.isBlank()) "未登录" else branchName,
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            Text("云仓小铺 手持机", color = Color.White.copy(alpha = 0.9f),
                fontSize = 11.sp, modifier = Modifier.weight(1f),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(user, color = Color.White.copy(alpha = 0.85f),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 彩色徽章 */
@Composable
fun Badge(text: String, color: Color) {
    // White bold text on the given color, limited to one line. The overflow is left at its
    // default, so longer text is clipped rather than ellipsized.
    Box(
        modifier = Modifier
            .background(color, shape = RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(text, color = Color.White, fontSize = 12.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/**
 * 通用下拉选择：点按弹出选项列表。
 * value 当前值 / options 选项 / onPick(选中值)
 */
@Composable
fun PickField(
    value: String,
    options: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String = "选择",
    busy: Boolean = false,
    title: String = "请选择",
) {
    // The MutableState is kept alongside the delegate so the same object can go to
    // PickFieldDismiss and PickFieldOptions, while this function reads and writes it through open.
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val bg = MaterialTheme.colorScheme.surface
    // Tapping opens the dialog unless busy. Setting busy does not close a dialog that is already
    // open.
    Row(
        modifier = modifier.height(44.dp)
            .background(bg, shape = RoundedCornerShape(9.dp))
            .clickable(enabled = !busy) { open = true }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike PdaInput, a blank label is skipped here as well as a null one.
        if (!label.isNullOrBlank()) {
            Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
        }
        // A blank value shows the placeholder in a muted color at normal weight. A chosen value is
        // shown semibold.
        Text(
            if (value.isBlank()) placeholder else value,
            modifier = Modifier.weight(1f),
            color = if (value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
            fontSize = 14.5.sp, fontWeight = if (value.isBlank()) FontWeight.Normal else FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
    // The dialog is composed only while open. Tapping outside and the close button both use
    // PickFieldDismiss(openState). The list is capped at 300dp, and its rows come from
    // PickFieldOptions, which receives onPick, openState and the current value.
    if (open) {
        AlertDialog(
            onDismissRequest = PickFieldDismiss(openState),
            title = { Text(title, fontSize = 16.sp) },
            text = {
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 300.dp),
                    content = PickFieldOptions(options, onPick, openState, value))
            },
            confirmButton = {
                TextButton(onClick = PickFieldDismiss(openState)) { Text("关闭") }
            },
        )
    }
}

/**
 * 分类选择弹框：列表 + 关键字过滤，点选回调 onPick(cat)，清除时回调 onPick(null)。
 */
@Composable
fun CatPicker(
    label: String,
    selectedId: String,
    selectedName: String,
    cats: List<Api.Cat>,
    busy: Boolean,
    onPick: (Api.Cat?) -> Unit,
    modifier: Modifier = Modifier,
) {
    val openState = remember { mutableStateOf(false) }
    var open by openState
    val kwState = remember { mutableStateOf("") }
    var kw by kwState
    // Each tap on the row clears the keyword before opening, so the dialog always starts
    // unfiltered.
    Row(
        modifier = modifier.fillMaxWidth().height(44.dp)
            .background(MaterialTheme.colorScheme.surface, shape = RoundedCornerShape(9.dp))
            .clickable(enabled = !busy) { kw = ""; open = true }
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        Text(
            if (selectedName.isBlank()) "点击选择（可留空）" else selectedName,
            modifier = Modifier.weight(1f), fontSize = 14.5.sp, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (selectedName.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant
                    else MaterialTheme.colorScheme.onSurface,
        )
        // The clear link depends on selectedId, while the shown text depends on selectedName. When
        // the id is set but the name is blank, the placeholder and the clear link appear together.
        // Clearing calls onPick(null) directly without opening the dialog.
        if (selectedId.isNotBlank()) {
            Text("清除", color = Color(0xFF8A5A00), fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = !busy) { onPick(null) })
            Spacer(Modifier.width(8.dp))
        }
        Text("▾", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
    }
    if (open) {
        // The filter is recomputed on every recomposition while the dialog is open. A blank
        // keyword keeps every category. Otherwise the keyword is trimmed and matched as a
        // case-insensitive substring of the name, so " ab " keeps a category named "AB drinks".
        val q = kw.trim()
        val filt = cats.filter { q.isBlank() || it.name.contains(q, ignoreCase = true) }
        AlertDialog(
            onDismissRequest = CatPickerCloseAction(openState),
            title = { Text("选择分类") },
            text = {
                Column {
                    // The placeholder shows the total cats.size, not the number left after
                    // filtering.
                    PdaInput(
                        value = kw, onValueChange = CatPickerKeywordAction(kwState),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "输入关键字过滤（${cats.size} 个分类）",
                        label = null,
                        fontSize = 13.5f,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Only the filtered list reaches CatPickerContent, along with onPick, the open
                    // state and the selected id for marking the current choice.
                    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp),
                        content = CatPickerContent(filt, onPick, openState, selectedId))
                }
            },
            confirmButton = { TextButton(onClick = CatPickerCloseAction(openState)) { Text("关闭") } },
        )
    }
}

/**
 * 单位下拉选择器：紧凑小框，点开列出商品单位与包装单位。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitPackDropdown(r: Api.StockRow, numEdit: MutableMap<String, String>, onRowsChanged: () -> Unit) {
    // The unit index is 0 for the base unit r.unit, and i ≥ 1 means r.packs[i - 1]. It starts from
    // CommonUnitState for this product and is keyed on productId, so a row showing a different
    // product reloads it.
    val units = remember(r.productId) {
        mutableStateOf(CommonUnitState.selOf(r.productId))
    }
    // The open flag is also keyed on productId, so switching products resets the menu to closed.
    val openState = remember(r.productId) { mutableStateOf(value = false) }
    var open by openState
    // anchor 为只读 TextField，点击展开/收起，下拉列表浮在框下。
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { open = it },
        modifier = Modifier.width(76.dp),
    ) {
        // Index 0, or an index with no matching pack, displays the base unit name.
        OutlinedTextField(
            value = (if (units.value == 0) null else r.packs.getOrNull(units.value - 1)?.unitName) ?: r.unit,
            onValueChange = UnitPackDropdownOnChange,
            readOnly = true,
            singleLine = true,
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            textStyle = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold),
            trailingIcon = { Text("▾", fontSize = 12.sp) },
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = UnitPackDropdownDismiss(openState)) {
            fun sel(i: Int) {
                // The rate of the outgoing unit must be read before units.value is overwritten.
                // Otherwise the conversion would divide by the new unit's rate twice. A base unit
                // or a missing pack counts as 1.0.
                val fromRate = if (units.value == 0) 1.0 else (r.packs.getOrNull(units.value - 1)?.qtyInBase ?: 1.0)
                units.value = i
                // The count typed next is read in this unit (StocktakeRowQtyChange).
                CommonUnitState.setSel(r.productId, i)
                open = false
                // 切换单位时，按换算系数换算当前输入的数量
                val key = r.productId
                // The typed edit in numEdit takes priority over the formatted actualQty. If
                // neither exists, the text is not numeric, or the value is zero or negative, the
                // unit still changes, but numEdit is left alone and onRowsChanged is not called.
                val cur = (numEdit[key] ?: r.actualQty?.let { qty(it) }).orEmpty().toDoubleOrNull()
                if (cur != null && cur > 0) {
                    // Converts the input shown from the previous unit to the newly chosen one, so
                    // the count stays the same. Switching to the base unit, for
                    // example, input 2 with a ratio of 12 becomes "24", and input 3 with a ratio
                    // of 0.5 becomes "1.500". Choosing the base unit, or an index with no pack,
                    // uses a factor of 1.0.
                    val factor = if (i == 0) 1.0 else (r.packs.getOrNull(i - 1)?.qtyInBase ?: 1.0)
                    // For example, going from the base unit to a pack of 12 turns 30 into 30 × 1.0
                    // / 12 = 2.5, stored as "2.500".
                    val core = cur * fromRate / factor
                    // A whole result is stored without decimals, so 24.0 is written as "24".
                    // Fractions keep three decimals in Locale.US.
                    numEdit[key] = if (core == core.toInt().toDouble())
                        core.toInt().toString() else "%.3f".format(Locale.US, core)
                    // This is called only after numEdit has been written, so the caller sees the
                    // converted value.
                    onRowsChanged()
                }
            }
            // The base unit is always the first entry and maps to index 0.
            DropdownMenuItem(
                text = { Text(r.unit) },
                onClick = { sel(0) },
            )
            // Packs are listed in order with their index shifted by one. Each label appends the
            // qty-formatted ratio and the base unit, so unitName "box", qtyInBase 12.0 and unit
            // "pc" show as "box（12pc）".
            r.packs.forEachIndexed { i, p ->
                DropdownMenuItem(
                    text = {
                        Text(
                            "${p.unitName}（${qty(p.qtyInBase)}${r.unit}）",
                            fontSize = 13.sp,
                        )
                    },
                    onClick = { sel(i + 1) },
                )
            }
        }
    }
}
