package com.draretro.pda.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AiRecognizeTask(
    private val newBarcodeDelegate: androidx.compose.runtime.MutableState<String>,
    private val aiBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val aiMsgDelegate: androidx.compose.runtime.MutableState<String>,
    private val newNameDelegate: androidx.compose.runtime.MutableState<String>,
    private val newSpecDelegate: androidx.compose.runtime.MutableState<String>,
    private val newUnitDelegate: androidx.compose.runtime.MutableState<String>,
    private val newImageDelegate: androidx.compose.runtime.MutableState<String>,
    private val newPriceDelegate: androidx.compose.runtime.MutableState<String>
) {
    suspend fun recognize() {
        // The lookup runs on the IO dispatcher; the state writes below run on the caller's
        // context.
        val (r, err) = withContext(Dispatchers.IO) {
            BarcodeLookup(newBarcodeDelegate)()
        }
        // Busy is cleared before either outcome is handled, so a failed lookup also re-enables
        // recognition.
        aiBusyDelegate.value = false
        if (r == null) {
            aiMsgDelegate.value = "识别失败：$err"
            return
        }
        // Only fill fields the user has left blank
        if (newNameDelegate.value.isBlank() && !r.name.isNullOrBlank())
            newNameDelegate.value = r.name
        if (newSpecDelegate.value.isBlank() && !r.spec.isNullOrBlank())
            newSpecDelegate.value = r.spec
        if (newUnitDelegate.value.isBlank() && !r.unit.isNullOrBlank())
            newUnitDelegate.value = r.unit
        if (newImageDelegate.value.isBlank() && !r.imageUrl.isNullOrBlank())
            newImageDelegate.value = r.imageUrl
        // Price is filled only for in-library items with a positive price; that check is what
        // makes the non-null assertion hold.
        if (newPriceDelegate.value.isBlank() && r.inLibrary && (r.price ?: 0.0) > 0.0)
            newPriceDelegate.value = qty(r.price!!)
        // A zero or negative suggested price counts as absent.
        val sp = r.suggestPrice?.takeIf { it > 0 }
        aiMsgDelegate.value =
            "✓ " +
                (if (r.inLibrary) "已在库" else "已识别（来源 ${r.source}）") +
                (if (!r.name.isNullOrBlank()) "：${r.name}" else "") +
                (if (sp != null && !r.inLibrary) "　参考建议价 ¥${qty(sp)}" else "")
    }
}
