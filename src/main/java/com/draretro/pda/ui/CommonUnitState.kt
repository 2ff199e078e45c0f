package com.draretro.pda.ui

import java.util.HashMap

/**
 * Shared in-memory cache for CommonUnit selection state.
 *
 * Values:
 *   0 = not selected (default)
 */
object CommonUnitState {

    private val selections = HashMap<String, Int>()

    fun selOf(pid: String): Int = selections[pid] ?: 0

    fun setSel(pid: String, v: Int) {
        // Zero is stored as absence, so the map only ever holds nonzero selections.
        if (v == 0) selections.remove(pid) else selections[pid] = v
    }

    fun clearAll() {
        selections.clear()
    }
}
