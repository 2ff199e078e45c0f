package com.draretro.pda.ui

import com.draretro.pda.core.Api

// List key of a category row.
internal object CatPickerIdSelector : (Api.Cat) -> Any {
    /**
     * Category ids serve as list keys, so they must be unique.
     */
    override fun invoke(it: Api.Cat) = it.id
}
