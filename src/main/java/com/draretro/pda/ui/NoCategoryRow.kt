package com.draretro.pda.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 无捕获的 composable lambda 提升为文件级常量。
/** The category list's row when there is no category to pick (CatPickerContent). */
internal val noCategoryRow: @Composable LazyItemScope.() -> Unit = {
    Text("（暂无分类）", Modifier.padding(10.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}
