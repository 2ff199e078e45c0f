/*
 * A (String) -> Unit callback that passes each new text, with fUnit, to setUnit.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetUnitAction(private val fUnit: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) = setUnit(fUnit, it)
}
