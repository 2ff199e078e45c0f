/*
 * A (String) -> Unit callback that passes each new text, with fCost, to setCost.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetCostAction(private val fCost: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) = setCost(fCost, it)
}
