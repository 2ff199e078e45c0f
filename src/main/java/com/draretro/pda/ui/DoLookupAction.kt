/*
 * Wraps the lookup as a no-argument callable, so a UI event can start it without passing the
 * screen's state itself. The constructor captures the coroutine scope and the lookup, form-field,
 * category and inbound-item states, and each call hands them all to doLookup.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

import kotlinx.coroutines.CoroutineScope

internal class DoLookupAction(
    private val manualState: MutableState<String>,
    private val scope: CoroutineScope,
    private val barcodeState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val msgState: MutableState<String>,
    private val errState: MutableState<Boolean>,
    private val lookupState: MutableState<Api.Lookup?>,
    private val fNameState: MutableState<String>,
    private val fPriceState: MutableState<String>,
    private val fCostState: MutableState<String>,
    private val fSuggestState: MutableState<String>,
    private val fUnitState: MutableState<String>,
    private val fSpecState: MutableState<String>,
    private val fBrandState: MutableState<String>,
    private val fImageState: MutableState<String>,
    private val fWeightedState: MutableState<Boolean>,
    private val fCatIdState: MutableState<String>,
    private val catsState: MutableState<List<Api.Cat>>,
    private val fCatNameState: MutableState<String>,
    private val inboundItemsState: MutableState<Map<String, Api.InboundItem>>,
) : () -> Unit {
    /**
     * manualState.value is read when invoke runs, not when the action is built, so each press
     * looks up the text typed at that moment; the other states go to doLookup as holders rather
     * than values.
     */
    override fun invoke() = doLookup(
        scope, barcodeState, busyState, msgState, errState, lookupState, fNameState,
        fPriceState, fCostState, fSuggestState, fUnitState, fSpecState, fBrandState,
        fImageState, fWeightedState, fCatIdState, catsState, fCatNameState,
        inboundItemsState, manualState.value,
    )
}
