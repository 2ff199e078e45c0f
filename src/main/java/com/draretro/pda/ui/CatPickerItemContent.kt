/*
 * Draws one category row of the picker list by position. The row reads the category at the given
 * index from items, shows its name, and adds a check mark when its id equals selectedId. A tap
 * passes that category to onPick and then closes the picker through the shared open flag.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draretro.pda.core.Api

// One category row; a check mark shows the selected one.
class CatPickerItemContent(
    private val items: List<Api.Cat>,
    private val onPick: (Api.Cat) -> Unit,
    private val open: MutableState<Boolean>,
    private val selectedId: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, so the list's item count has to come from this same
        // list.
        val c = items[index]
        // The click lambda is keyed on onPick and the category, so a row reused for another
        // category gets a new handler.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clickable(onClick = remember(onPick, c) { { onPick(c); open.value = false } })
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long names stay on one line and end in an ellipsis, so each row keeps its 48 dp
            // height.
            Text(c.name, modifier = Modifier.weight(1f),
                fontSize = 14.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // This is an exact string match, so a blank selectedId marks no row unless some id is
            // blank too.
            if (c.id == selectedId) Text("✓", color = Color(0xFF1B7F4B), fontSize = 15.sp)
        }
        HorizontalDivider(thickness = 0.5.dp)
    }
}
