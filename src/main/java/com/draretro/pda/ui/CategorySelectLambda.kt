/*
 * Copies a picked category's id and name into two Compose states; a null selection clears both
 * states to empty strings.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Api

internal class CategorySelectLambda(
    private val catIdState: MutableState<String>,
    private val catNameState: MutableState<String>
) : (Api.Cat?) -> Unit {
    override fun invoke(c: Api.Cat?) {
        setCategoryId(catIdState, c?.id ?: "")
        setCategoryName(catNameState, c?.name ?: "")
    }
}
