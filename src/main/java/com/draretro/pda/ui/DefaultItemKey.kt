/*
 * Key function that ignores its item and always returns null.
 */
package com.draretro.pda.ui

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
