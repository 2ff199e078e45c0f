/*
 * Binds one looked-up product and the edit-form states into a no-argument callable that runs
 * saveExisting. The Api.Lookup is fixed when the action is built, so each new lookup result needs
 * a new action.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

import kotlinx.coroutines.CoroutineScope

internal class SaveExistingAction(
    private val lookup: Api.Lookup,
    private val scope: CoroutineScope,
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
    private val msgState: MutableState<String>,
    private val errState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The form states are passed as holders, not values, so saveExisting gets the field contents
     * as they are when the action fires; lookup goes last to match saveExisting's parameter order.
     */
    override fun invoke() = saveExisting(
        scope, fNameState, fPriceState, fCostState, fSuggestState, fUnitState, fSpecState,
        fBrandState, fImageState, fWeightedState, fCatIdState, msgState, errState, busyState,
        lookup,
    )
}
