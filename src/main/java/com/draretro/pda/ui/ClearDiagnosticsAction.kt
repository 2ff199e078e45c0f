/*
 * Stateless callback that clears the collected scan diagnostics when invoked.
 */
package com.draretro.pda.ui

import com.draretro.pda.scan.ScanDiagnostics

import kotlin.Unit

internal object ClearDiagnosticsAction : () -> Unit {
    override fun invoke() = ScanDiagnostics.clear()
}
