/*
 * Callback that copies the form states into Settings, then re-applies them to the scan pipeline
 * and reports success through msg and err. ScanInputHub and ScannerController are refreshed only
 * after Settings is updated, so they see the new values.
 */
package com.draretro.pda.ui

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.scan.ScannerController

import kotlin.Unit

internal class SaveSettingsAction(
    private val server: MutableState<String>, 
    private val mode: MutableState<String>, 
    private val dedupe: MutableState<String>, 
    private val minLen: MutableState<String>, 
    private val actions: MutableState<String>, 
    private val extras: MutableState<String>, 
    private val msg: MutableState<String>, 
    private val err: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = run {
                Settings.serverUrl = server.value.trim()
                Settings.scanMode = mode.value
                // Unparsable text such as "abc" or "" keeps the previous dedupeMs; minLen below
                // works the same way.
                dedupe.value.toLongOrNull()?.let { Settings.dedupeMs = it }
                minLen.value.toIntOrNull()?.let { Settings.minCodeLen = it }
                Settings.customActionsRaw = actions.value
                Settings.customExtrasRaw = extras.value
                // Reads Settings.dedupeMs back, so it gets either the parsed value or the kept
                // one.
                ScanInputHub.configure(Settings.dedupeMs)
                ScannerController.reload()
                msg.value = "✓ 已保存并立即生效"
                err.value = false
            }
}
