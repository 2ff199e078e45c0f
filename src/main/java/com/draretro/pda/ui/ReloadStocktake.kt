/*
 * No-argument callback that re-runs load with the scope, context and every state it was built
 * with. Each retry therefore updates the same busy, message, error, rows, pack map, loaded and
 * offline states.
 */
package com.draretro.pda.ui

internal class ReloadStocktake(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val msg: androidx.compose.runtime.MutableState<String>,
    private val err: androidx.compose.runtime.MutableState<Boolean>,
    private val rows: androidx.compose.runtime.MutableState<List<com.draretro.pda.core.Api.StockRow>>,
    private val packByPid: androidx.compose.runtime.MutableState<Map<String, List<com.draretro.pda.core.Api.PackRef>>>,
    private val loaded: androidx.compose.runtime.MutableState<Boolean>,
    private val offline: androidx.compose.runtime.MutableState<Boolean>,
    private val ctx: android.content.Context
) : () -> Unit {
    override fun invoke() {
        // Each reload passes the same fixed final argument, so successive calls differ only in
        // what the shared states hold.
        load(
            scope, busy, msg, err, rows,
            packByPid, loaded, offline, ctx, ""
        )
    }
}
