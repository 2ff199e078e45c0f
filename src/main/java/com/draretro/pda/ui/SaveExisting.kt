package com.draretro.pda.ui

import com.draretro.pda.core.Api

/** 保存修改（异步）：返回 (成功?, 提示)。 */
internal suspend fun saveExisting(id: String, p: Api.ProductEdit): Pair<Boolean, String> = Api.updateProduct(id, p)
