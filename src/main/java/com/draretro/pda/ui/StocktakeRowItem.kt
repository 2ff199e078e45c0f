/*
 * Draws one stocktake list row: the product name, a status text that compares the counted quantity
 * with the system quantity, an input for the counted quantity, and buttons that act on that row.
 * The row is picked from items by index. Text being typed is kept in numEdit, keyed by productId.
 * It takes priority over the row's stored actualQty. The handler objects each receive the same
 * numEdit map and the shared scanned and rows states, so all rows act on one shared set of data.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draretro.pda.core.Api
import kotlin.math.abs

@Composable
internal fun LazyItemScope.StocktakeRowItem(
    items: List<Api.StockRow>,
    index: Int,
    numEdit: SnapshotStateMap<String, String>,
    scanned: MutableState<List<Api.StockRow>>,
    rows: MutableState<List<Api.StockRow>>
) {
    // index must lie within items; the lazy list's item index is expected here.
    val r = items[index]
    Column(Modifier.fillMaxWidth().background(Color(0xFFEAF6EE)).padding(horizontal = 8.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(r.name, Modifier.weight(1f), fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // 状态：有 systemQty 且比对 → 待比对/相符/有差异；仅有 systemQty → 显示系统数量或差值
            if (r.systemQty != null && r.compare) {
                // In compare mode only a verdict is shown, never the numbers. For example, actual
                // 5.00005 against system 5 differs by 5e-5, which is under 1e-4, so it counts as a
                // match.
                val a = r.actualQty
                val s = r.systemQty
                when {
                    a == null -> Text("待比对", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1)
                    // The 1e-4 tolerance absorbs floating-point noise in fractional quantities.
                    abs(a - s) < 1e-4 -> Text("✓ 相符", color = Color(0xFF16A34A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    else -> Text("≠ 有差异", color = Color(0xFFDC2626), fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            } else if (r.systemQty != null) {
                // Without compare mode, the system figure or the signed gap is shown. For example,
                // actual 3 against system 5 gives d = -2, so the row shows the "少" label with
                // qty(2).
                val a = r.actualQty
                val s = r.systemQty
                when {
                    a == null -> Text("系统 ${qty(s)} ${r.unit}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp, maxLines = 1)
                    abs(a - s) < 1e-4 -> Text("✓ 系统${qty(s)}", color = Color(0xFF16A34A), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    else -> { val d = a - s; Text("≠ " + (if (d > 0) "多" else "少") + qty(if (d > 0) d else -d), color = Color(0xFFDC2626), fontSize = 12.5.sp, fontWeight = FontWeight.Bold, maxLines = 1) }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("实盘", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            // The field shows an in-progress edit first, then the formatted actualQty, and is
            // empty if neither exists.
            val numText = numEdit[r.productId] ?: (r.actualQty?.let { qty(it) } ?: "")
            // A new change handler is built on each recomposition, so it captures the current row
            // r.
            NumField(numText, StocktakeRowQtyChange(numEdit, r, scanned, rows), "数量", Modifier.width(92.dp))
            Spacer(Modifier.width(6.dp))
            // 录入单位：明确告知数量按哪种单位填；可切换（多包装）
            if (r.packs.isNotEmpty()) {
                // The handler is remembered without keys, so it keeps the rows and
                // scanned from this item's first composition.
                UnitPackDropdown(r, numEdit, remember { StocktakeRowRefresh(rows, scanned) })
                Spacer(Modifier.width(6.dp))
            }
            // 有系统数量且不比对时才显示「=系统」
            if (r.systemQty != null && !r.compare) {
                // "=系统" is offered only when compare mode is off, so it never appears next to the
                // compare verdicts.
                BigButton("=系统", StocktakeRowResetToSystem(r, numEdit, scanned, rows), Modifier.weight(1f), color = Color(0xFF5B6472), compact = true)
                Spacer(Modifier.width(6.dp))
            }
            // The clear button appears on every row, whatever the state of the quantities.
            BigButton("清空", StocktakeRowClear(r, numEdit, scanned, rows), Modifier.width(64.dp), color = Color(0xFF8A5A00), compact = true)
        }
    }
    // The divider sits outside the tinted column, so it separates rows without taking the
    // background colour.
    Divider()
}
