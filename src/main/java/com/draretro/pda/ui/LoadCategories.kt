package com.draretro.pda.ui

import com.draretro.pda.core.Api

import kotlinx.coroutines.CoroutineScope

// 拉不到 categories 时返空、不弹错 ⇒ 分类下拉为空
private suspend fun CoroutineScope.loadCategories(): List<Api.Cat> =
    runCatching { Api.categories() }.getOrDefault(emptyList())
