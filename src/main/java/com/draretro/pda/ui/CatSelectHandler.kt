/*
 * Stores a chosen Cat's id and name into two form states; a null selection resets both to empty
 * strings.
 */
package com.draretro.pda.ui

internal class CatSelectHandler(
    private val newCatId: androidx.compose.runtime.MutableState<String>,
    private val newCatName: androidx.compose.runtime.MutableState<String>
) : (com.draretro.pda.core.Api.Cat?) -> Unit {
    override fun invoke(it: com.draretro.pda.core.Api.Cat?) {
        newCatId.value = it?.id ?: ""
        newCatName.value = it?.name ?: ""
    }
}
