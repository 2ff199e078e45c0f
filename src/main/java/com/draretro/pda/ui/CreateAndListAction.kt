/*
 * A no-argument callback that passes scope and every product-form, category, lookup, inbound-list
 * and status state unchanged to createAndList. No coroutine is started here, because createAndList
 * receives scope itself. The MutableState objects are passed, not their values, so each call sees
 * what they hold at that moment.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState
import com.draretro.pda.core.Api
import kotlinx.coroutines.CoroutineScope

internal class CreateAndListAction(
  private val scope: CoroutineScope,
  private val fWeighted: MutableState<Boolean>,
  private val barcode: MutableState<String>,
  private val fName: MutableState<String>,
  private val fPrice: MutableState<String>,
  private val fCost: MutableState<String>,
  private val fSuggest: MutableState<String>,
  private val fUnit: MutableState<String>,
  private val fSpec: MutableState<String>,
  private val fBrand: MutableState<String>,
  private val fImage: MutableState<String>,
  private val fCatId: MutableState<String>,
  private val msg: MutableState<String>,
  private val err: MutableState<Boolean>,
  private val busy: MutableState<Boolean>,
  private val fCount: MutableState<String>,
  private val inboundItems: MutableState<Map<String, Api.InboundItem>>,
  private val lookup: MutableState<Api.Lookup?>,
  private val cats: MutableState<List<Api.Cat>>,
  private val fCatName: MutableState<String>,
) : () -> Unit {
  /**
   * The arguments must follow createAndList's parameter order. Many share the type
   * MutableState<String>, so swapping two of them would still compile.
   */
  override fun invoke() = createAndList(
    scope, fWeighted, barcode, fName, fPrice, fCost, fSuggest, fUnit, fSpec,
    fBrand, fImage, fCatId, msg, err, busy, fCount, inboundItems, lookup,
    cats, fCatName,
  )
}
