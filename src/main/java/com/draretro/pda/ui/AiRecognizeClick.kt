package com.draretro.pda.ui

import kotlinx.coroutines.launch

internal class AiRecognizeClick(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val aiBusyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val aiMsgDelegate: androidx.compose.runtime.MutableState<String>,
    private val newBarcodeDelegate: androidx.compose.runtime.MutableState<String>,
    private val newNameDelegate: androidx.compose.runtime.MutableState<String>,
    private val newSpecDelegate: androidx.compose.runtime.MutableState<String>,
    private val newUnitDelegate: androidx.compose.runtime.MutableState<String>,
    private val newImageDelegate: androidx.compose.runtime.MutableState<String>,
    private val newPriceDelegate: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Taps while busy are dropped; busy is set before launching, so a second tap never starts
        // another task.
        if (aiBusyDelegate.value) return
        aiBusyDelegate.value = true
        aiMsgDelegate.value = "正在识别…"
        // The task itself clears busy once the lookup returns.
        scope.launch {
            AiRecognizeTask(
                newBarcodeDelegate, aiBusyDelegate, aiMsgDelegate, newNameDelegate,
                newSpecDelegate, newUnitDelegate, newImageDelegate, newPriceDelegate
            ).recognize()
        }
    }
}
