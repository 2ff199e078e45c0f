/*
 * Passes a product edit to the product-creation call and returns its result pair unchanged.
 */
package com.draretro.pda.ui

import com.draretro.pda.core.Api

internal suspend fun createProductTask(edit: Api.ProductEdit): Pair<String?, String> = Api.createProduct(edit)
