package com.draretro.pda.ui

// Category rows share no content type.
object CatPickerNoContentType : kotlin.jvm.functions.Function1<Any?, Void?> {
    /**
     * Returns null for every item, leaving the list's default type.
     */
    override fun invoke(it: Any?): Void? = null
}
