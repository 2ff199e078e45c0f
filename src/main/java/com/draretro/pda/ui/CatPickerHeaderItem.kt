/*
 * Draws the fixed first row of the category list, which clears the choice: a tap reports null
 * through onPick, then sets the shared open flag to false to close the picker. A check mark shows
 * when selectedId is blank, so no selection reads as picked.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.draretro.pda.core.Api

// First list row: picks no category.
internal class CatPickerHeaderItem(
    private val onPick: (Api.Cat?) -> Unit,
    private val open: MutableState<Boolean>,
    private val selectedId: String
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // onPick gets null before the flag closes the picker, and the click lambda is rebuilt only
        // when onPick changes.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(46.dp)
                .clickable(onClick = remember(onPick) { { onPick(null); open.value = false } })
                .padding(horizontal = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label the space left over, which pushes the check mark to the
            // row's end.
            Text("（不选分类）", modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            // isBlank covers both "" and "  ", so either counts as no category chosen.
            if (selectedId.isBlank()) Text("✓", color = Color(0xFF1B7F4B), fontSize = 15.sp)
        }
        HorizontalDivider(thickness = 0.5.dp)
    }
}
