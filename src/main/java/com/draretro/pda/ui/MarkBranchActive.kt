/*
 * Marks an id active under the branch id currently held in settings.
 */
package com.draretro.pda.ui

import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings

internal suspend fun markBranchActive(id: String): Pair<Boolean, String> = Api.markActive(Settings.branchId, id)
