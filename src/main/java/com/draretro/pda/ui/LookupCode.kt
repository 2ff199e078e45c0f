/*
 * Passes a scanned code to the barcode lookup and returns its result pair.
 */
package com.draretro.pda.ui

import com.draretro.pda.core.Api

internal suspend fun lookupCode(code: String): Pair<Api.Lookup?, String?> = Api.lookupBarcode(code)
