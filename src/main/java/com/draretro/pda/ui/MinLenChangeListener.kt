/*
 * Stores raw minimum-length text; parsing to Int happens only on save.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class MinLenChangeListener(
    private val minLen: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) = run { minLen.value = v }
}
