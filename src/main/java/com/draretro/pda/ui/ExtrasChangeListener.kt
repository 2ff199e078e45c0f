/*
 * Stores raw extras text, which SaveSettingsAction copies into Settings unchanged.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class ExtrasChangeListener(
    private val extras: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) = run { extras.value = v }
}
