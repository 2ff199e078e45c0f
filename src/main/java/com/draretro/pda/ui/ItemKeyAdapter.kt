/*
 * Wraps a per-item key function so it can be looked up by list index.
 */
package com.draretro.pda.ui

class ItemKeyAdapter(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
