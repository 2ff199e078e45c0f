/*
 * A (String) -> Unit callback that passes each new text, with fName, to setName.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class SetNameAction(private val fName: MutableState<String>) : (String) -> Unit {
  override fun invoke(it: String) = setName(fName, it)
}
