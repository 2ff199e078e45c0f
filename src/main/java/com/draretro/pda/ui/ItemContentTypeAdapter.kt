/*
 * Wraps a per-item content-type function so it can be looked up by list index.
 */
package com.draretro.pda.ui

class ItemContentTypeAdapter(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
