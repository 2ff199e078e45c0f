/*
 * Keeps at most one scanner receiver registered on the attached Activity and rebuilds it from the
 * current Settings on each register. The activity is held weakly, so once it is gone register does
 * nothing. detach unregisters before dropping the reference, because unregistering needs the
 * activity.
 */
package com.draretro.pda.scan

import android.app.Activity
import android.content.BroadcastReceiver
import android.util.Log
import androidx.core.content.ContextCompat
import com.draretro.pda.core.Settings
import java.lang.ref.WeakReference

/**
 * 扫码广播接收器（BROADCAST 模式）的 Activity 级注册控制。
 * 同时监控常见厂商广播 Action，命中统一进 [ScanInputHub]。
 *
 * 生命周期：[attach] 注册、[detach] 释放；
 * [reload] 按最新配置重新注册。
 */
object ScannerController {
    private const val TAG = "DraretroPda.Scan"
    private var receiver: BroadcastReceiver? = null
    private var activityRef: WeakReference<Activity>? = null

    /** 在当前 Activity 注册监控 receiver。 */
    fun attach(activity: Activity) {
        activityRef = WeakReference(activity)
        register()
    }

    /** 释放 receiver。 */
    fun detach() {
        unregister()
        activityRef = null
    }

    /** 重新注册（重新读取自定义 Action / Extra）。 */
    fun reload() {
        register()
    }

    /** 内建 Action 数 + 用户自定义 Action 数。 */
    fun registeredActionCount(custom: List<String>): Int =
        ScannerBroadcastReceiver.ACTIONS.size + custom.size

    /** 内建 Action 列表。 */
    fun builtinActions(): List<String> = ScannerBroadcastReceiver.ACTIONS.toList()

    private fun register() {
        // Without a live activity nothing is registered, so reload before attach is a no-op.
        val activity = activityRef?.get() ?: return
        // The old receiver is removed first, so reload never leaves two receivers delivering the
        // same scan.
        unregister()
        val customActions = Settings.customActions()
        val customExtras = Settings.customExtras()
        val receiver = ScannerBroadcastReceiver(
            onCode = {
                // 与按键通道一样，按当时的扫码模式与扫码焦点判定是否接收。
                if (ScanFocus.active && ScanMode.usesBroadcast(ScanMode.from(Settings.scanMode))) ScanInputHub.emit(it, "BROADCAST")
            },
            customActions = customActions,
            customExtras = customExtras,
        )
        this.receiver = receiver
        runCatching {
            ContextCompat.registerReceiver(
                activity,
                receiver,
                ScannerBroadcastReceiver.buildIntentFilter(customActions),
                ContextCompat.RECEIVER_EXPORTED,
            )
        }.onFailure {
            // 注册失败也记入诊断抽屉
            Log.w(TAG, "扫码广播注册失败: ${it.message}")
            // A failure is logged and recorded as a SYSTEM event instead of being thrown to the
            // caller.
            ScanDiagnostics.record(
                ScanRawEvent("SYSTEM", action = "REGISTER_FAILED", extras = it.message)
            )
        }
    }

    private fun unregister() {
        val activity = activityRef?.get()
        // If the activity has already been collected, no unregister call is made, but the field is
        // still cleared.
        receiver?.let { r -> activity?.let { runCatching { it.unregisterReceiver(r) } } }
        receiver = null
    }
}
