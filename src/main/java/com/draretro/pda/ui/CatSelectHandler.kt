package com.draretro.pda.ui

internal class CatSelectHandler(
    private val newCatIdDelegate: androidx.compose.runtime.MutableState<String>,
    private val newCatNameDelegate: androidx.compose.runtime.MutableState<String>
) : (com.draretro.pda.core.Api.Cat?) -> Unit {
    /**
     * A null selection clears the id and the name together to empty strings.
     */
    override fun invoke(it: com.draretro.pda.core.Api.Cat?) {
        newCatIdDelegate.value = it?.id ?: ""
        newCatNameDelegate.value = it?.name ?: ""
    }
}
