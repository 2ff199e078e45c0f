package com.draretro.pda.ui

import com.draretro.pda.core.Api

/** Pack barcode lookup maps from the API. */
fun packBarcodeMap() = Api.packBarcodeMap()
