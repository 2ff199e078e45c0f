/*
 * A no-argument callback that launches a coroutine to run Api.unmarkActive for the configured
 * branch and the looked-up product on the IO dispatcher, with busy set around the call, then
 * reports the outcome through msg and err.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CancelInboundAction(
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val lookup: Api.Lookup,
  private val msg: MutableState<String>,
  private val err: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      setBusy(busy, true)
      val (ok, m) = withContext(Dispatchers.IO) {
        // When productId is null, an empty string is sent in its place.
        Api.unmarkActive(Settings.branchId, lookup.productId ?: "")
      }
      setBusy(busy, false)
      // If ok is true the message is "✓ " plus m and err is false; otherwise the failure prefix is
      // used and err is set to true.
      say(msg, err, (if (ok) "✓ " else "取消失败：") + m, !ok)
    }
  }
}
