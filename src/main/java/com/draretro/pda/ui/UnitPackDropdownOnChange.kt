/*
 * A shared text-change callback that ignores the text it receives.
 */
package com.draretro.pda.ui

internal object UnitPackDropdownOnChange : (String) -> Unit {
    override fun invoke(text: String) {
    }
}
