package com.draretro.pda.ui

/**
 * Shared do-nothing callback for slots that require a () -> Unit.
 */
private object ProductScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
