/*
 * Callback that starts an update check with AppUpdater on the given activity and coroutine scope,
 * or, when no activity was supplied, writes a fixed error message to msg instead.
 */
package com.draretro.pda.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import com.draretro.pda.core.AppUpdater

import kotlin.Unit

import kotlinx.coroutines.CoroutineScope

internal class CheckUpdateAction(
    private val activityRef: Activity?, 
    private val scope: CoroutineScope, 
    private val msg: MutableState<String>
) : () -> Unit {
    override fun invoke() = run {
                val a = activityRef
                if (a != null) AppUpdater.checkForUpdate(a, scope, false)
                else msg.value = "取不到页面，无法检查更新"
            }
}
