/*
 * Shared callable that does nothing, for handlers needing no action.
 */
package com.draretro.pda.ui

internal object ProductScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
