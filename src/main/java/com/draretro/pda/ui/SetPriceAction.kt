/*
 * A (String) -> Unit callback that passes each new text, with fPrice, to setPrice.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetPriceAction(private val fPrice: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) = setPrice(fPrice, it)
}
