/*
 * Click handler that starts barcode recognition in the given coroutine scope. It rejects re-entry
 * through the shared busy flag and hands the form states to AiRecognizeTask, which clears that
 * flag once the lookup returns.
 */
package com.draretro.pda.ui

import kotlinx.coroutines.launch

internal class AiRecognizeClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val aiBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val aiMsg: androidx.compose.runtime.MutableState<String>,
    private val newBarcode: androidx.compose.runtime.MutableState<String>,
    private val newName: androidx.compose.runtime.MutableState<String>,
    private val newSpec: androidx.compose.runtime.MutableState<String>,
    private val newUnit: androidx.compose.runtime.MutableState<String>,
    private val newImage: androidx.compose.runtime.MutableState<String>,
    private val newPrice: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Taps while a recognition is still running are ignored.
        if (aiBusy.value) return
        // Set synchronously before launching, so a tap that lands before the coroutine starts is
        // also rejected.
        aiBusy.value = true
        aiMsg.value = "正在识别…"
        scope.launch {
            AiRecognizeTask(
                newBarcode, aiBusy, aiMsg, newName,
                newSpec, newUnit, newImage, newPrice
            ).recognize()
        }
    }
}
