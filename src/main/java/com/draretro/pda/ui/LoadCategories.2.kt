package com.draretro.pda.ui

import com.draretro.pda.core.Api

/** Load the category list (best-effort; returns empty on failure). */
fun loadCategories(): List<Api.Cat> = runCatching { Api.categories() }.getOrDefault(emptyList())
