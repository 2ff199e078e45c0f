package com.draretro.pda.ui

/**
 * Zero-argument callback that reruns load with the same states and context it was built with.
 */
internal class ReloadStocktake(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busyDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val msgDelegate: androidx.compose.runtime.MutableState<String>,
    private val errDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val rowsDelegate: androidx.compose.runtime.MutableState<List<com.draretro.pda.core.Api.StockRow>>,
    private val packByPidDelegate: androidx.compose.runtime.MutableState<Map<String, List<com.draretro.pda.core.Api.PackRef>>>,
    private val loadedDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val offlineDelegate: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: android.content.Context
) : () -> Unit {
    /**
     * Every argument is forwarded unchanged except the last, which is always an empty string.
     */
    override fun invoke() {
        load(
            scope, busyDelegate, msgDelegate, errDelegate, rowsDelegate,
            packByPidDelegate, loadedDelegate, offlineDelegate, ctx, ""
        )
    }
}
