/*
 * Reads showDiag to pick one of two fixed captions, so the label recomposes whenever
 * ToggleDiagAction flips that state; as a RowScope extension it fits a button's content slot.
 */
package com.draretro.pda.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class DiagToggleLabel(
    private val showDiag: MutableState<Boolean>
) {
    /** Composable button label for the diagnostics collapse toggle. */
    @Composable
    operator fun RowScope.invoke() = run { Text(
                if (showDiag.value) "收起 ▲" else "展开 ▼",
                fontSize = 13.5.sp
            ) }
}
