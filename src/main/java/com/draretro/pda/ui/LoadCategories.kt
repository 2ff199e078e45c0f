package com.draretro.pda.ui

import com.draretro.pda.core.Api

// 拉不到 categories 时返空、不弹错 ⇒ 分类下拉为空
/** Load the category list (best-effort; returns empty on failure). */
fun loadCategories(): List<Api.Cat> = runCatching { Api.categories() }.getOrDefault(emptyList())
