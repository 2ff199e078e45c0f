/*
 * Callback that resets the shared keyword state to an empty string.
 */
package com.draretro.pda.ui

internal class KeywordClearer(
    private val keyword: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        keyword.value = ""
    }
}
