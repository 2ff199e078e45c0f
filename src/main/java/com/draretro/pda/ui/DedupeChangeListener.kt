/*
 * Stores raw dedupe text; SaveSettingsAction parses it only on save.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

internal class DedupeChangeListener(
    private val dedupe: MutableState<String>
) : (String) -> Unit {
    override fun invoke(v: String) = run { dedupe.value = v }
}
