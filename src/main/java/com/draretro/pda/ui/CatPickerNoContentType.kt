package com.draretro.pda.ui

// Category rows share no content type.
object CatPickerNoContentType : (Any?) -> Void? {
    /**
     * Returns null for every item, leaving the list's default type.
     */
    override fun invoke(it: Any?): Void? = null
}
