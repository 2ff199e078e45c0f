/*
 * Text-change callback that writes each new input straight into the keyword state.
 */
package com.draretro.pda.ui

internal class KeywordWriter(
    private val keyword: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        keyword.value = it
    }
}
