package com.draretro.pda

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 无捕获的 composable lambda 提升为文件级常量。
internal val appContent: @Composable () -> Unit = { AppRoot() }
/**
 * Emoji icons are text glyphs, so their size is set with fontSize, while the vector icon in
 * settingsTabIcon uses Modifier.size.
 */
internal val productTabIcon: @Composable () -> Unit = { Text("🛒", fontSize = 17.sp) }
internal val productTabLabel: @Composable () -> Unit = { Text("商品", fontSize = 11.sp) }
internal val stocktakeTabIcon: @Composable () -> Unit = { Text("📦", fontSize = 17.sp) }
internal val stocktakeTabLabel: @Composable () -> Unit = { Text("盘点", fontSize = 11.sp) }
/**
 * The second argument is the content description that accessibility services read aloud.
 */
internal val settingsTabIcon: @Composable () -> Unit = { Icon(Icons.Default.Settings, "设置", Modifier.size(19.dp)) }
internal val settingsTabLabel: @Composable () -> Unit = { Text("设置", fontSize = 11.sp) }
