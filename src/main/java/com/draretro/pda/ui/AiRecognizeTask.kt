/*
 * Runs the barcode lookup on the IO dispatcher, then updates the form's states: it clears the busy
 * flag, shows the error or fills fields, and ends with a status message.
 */
package com.draretro.pda.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AiRecognizeTask(
    private val newBarcode: androidx.compose.runtime.MutableState<String>,
    private val aiBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val aiMsg: androidx.compose.runtime.MutableState<String>,
    private val newName: androidx.compose.runtime.MutableState<String>,
    private val newSpec: androidx.compose.runtime.MutableState<String>,
    private val newUnit: androidx.compose.runtime.MutableState<String>,
    private val newImage: androidx.compose.runtime.MutableState<String>,
    private val newPrice: androidx.compose.runtime.MutableState<String>
) {
    suspend fun recognize() {
        val (r, err) = withContext(Dispatchers.IO) {
            BarcodeLookup(newBarcode)()
        }
        // Cleared before the null check so that both failure and success re-enable recognition.
        aiBusy.value = false
        if (r == null) {
            aiMsg.value = "识别失败：$err"
            return
        }
        // Only fill fields the user has left blank
        if (newName.value.isBlank() && !r.name.isNullOrBlank())
            newName.value = r.name
        if (newSpec.value.isBlank() && !r.spec.isNullOrBlank())
            newSpec.value = r.spec
        if (newUnit.value.isBlank() && !r.unit.isNullOrBlank())
            newUnit.value = r.unit
        if (newImage.value.isBlank() && !r.imageUrl.isNullOrBlank())
            newImage.value = r.imageUrl
        // Price is copied only for library items with a positive price; a null price counts as 0.0
        // and is skipped.
        if (newPrice.value.isBlank() && r.inLibrary && (r.price ?: 0.0) > 0.0)
            // The non-null assertion holds because the condition above rejects a null price.
            newPrice.value = qty(r.price!!)
        // Non-positive suggestions become null, and the message shows a suggestion only for items
        // not in the library.
        val sp = r.suggestPrice?.takeIf { it > 0 }
        aiMsg.value =
            "✓ " +
                (if (r.inLibrary) "已在库" else "已识别（来源 ${r.source}）") +
                (if (!r.name.isNullOrBlank()) "：${r.name}" else "") +
                (if (sp != null && !r.inLibrary) "　参考建议价 ¥${qty(sp)}" else "")
    }
}
