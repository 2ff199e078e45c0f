package com.draretro.pda.ui

import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings

// 把这个码对应的商品在本店上架
internal suspend fun markLookupActive(lookup: Api.Lookup): Pair<Boolean, String> =
    Api.markActive(Settings.branchId, lookup.productId ?: "")
