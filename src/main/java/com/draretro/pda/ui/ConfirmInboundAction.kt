/*
 * A no-argument callback that launches a coroutine which first adds any count still in fCount to
 * inboundItems for the looked-up product. It then hands the list, the supplier and note fields,
 * busy and scope to submitInbound.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmInboundAction(
  private val scope: CoroutineScope,
  private val lookup: Api.Lookup,
  private val busy: MutableState<Boolean>,
  private val fCount: MutableState<String>,
  private val fName: MutableState<String>,
  private val inboundItems: MutableState<Map<String, Api.InboundItem>>,
  private val msg: MutableState<String>,
  private val err: MutableState<Boolean>,
  private val fSupplier: MutableState<String>,
  private val fInboundNote: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    scope.launch {
      setBusy(busy, true)
      // A count still in the field is added to the inbound list before submitting.
      countVal(fCount)?.let {
        addInboundAfterListed(
          fCount,
          inboundItems,
          lookup.productId ?: "",
          nameValue(fName).trim().ifBlank { lookup.name ?: "" },
          lookup.barcode,
        )
      }
      // busy is cleared before submitInbound, which is passed busy and scope to use itself.
      setBusy(busy, false)
      submitInbound(scope, inboundItems, msg, err, busy, fSupplier, fInboundNote)
    }
  }
}
