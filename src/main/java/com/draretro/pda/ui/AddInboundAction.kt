/*
 * A no-argument callback: each call launches a coroutine in scope and passes the lookup with the
 * shared form and status states to saveExistingFlow.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddInboundAction(
  private val scope: CoroutineScope,
  private val lookup: Api.Lookup,
  private val busy: MutableState<Boolean>,
  private val fName: MutableState<String>,
  private val fCount: MutableState<String>,
  private val inboundItems: MutableState<Map<String, Api.InboundItem>>,
  private val msg: MutableState<String>,
  private val err: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    // invoke returns as soon as the coroutine is launched, and the save work runs later in scope.
    scope.launch { saveExistingFlow(lookup, busy, fName, fCount, inboundItems, msg, err) }
  }
}
