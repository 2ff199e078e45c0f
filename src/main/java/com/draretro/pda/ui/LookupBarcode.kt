package com.draretro.pda.ui

import com.draretro.pda.core.Api

/** Resolve a scanned barcode via Api.lookupBarcode. Returns null on failure,
 *  otherwise the lookup result. */
fun lookupBarcode(code: String): Pair<Api.Lookup?, String>? =
    runCatching { Api.lookupBarcode(code) }.getOrNull()
