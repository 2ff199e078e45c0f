/*
 * Renders a list of string options inside a lazy list. Each option becomes a clickable row 46dp
 * tall, with single-line text that is cut short with an ellipsis, a green check mark when it
 * equals the current value, and a thin divider below. Clicking a row reports the option and closes
 * the popup through the shared open flag.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PickFieldOptions(
    private val options: List<String>,
    private val onPick: (String) -> Unit,
    private val openState: MutableState<Boolean>,
    private val value: String
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        // Each option string serves as its own key, so options must be distinct; Compose rejects
        // duplicate keys within one list.
        list.items(items = options, key = { it }) { opt ->
            var rowMod: Modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
            // The pick is reported first, and the open flag is cleared after that.
            rowMod = rowMod.clickable {
                onPick(opt)
                openState.value = false
            }
            val rowMod2 = rowMod.padding(horizontal = 6.dp)
            Row(
                rowMod2,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1 gives the text the remaining width, leaving room for the check mark at
                // the end of the row.
                Text(opt,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                if (opt == value) {
                    Text("✓",
                        color = Color(0xFF1B7F4B),
                        fontSize = 15.sp
                    )
                }
            }
            HorizontalDivider(
                thickness = 0.5f.dp
            )
        }
    }
}
