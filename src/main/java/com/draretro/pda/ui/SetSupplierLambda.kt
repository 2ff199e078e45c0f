/*
 * A callback that writes each new supplier text into the given state.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetSupplierLambda(private val supplierState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setSupplier(supplierState, it)
}
