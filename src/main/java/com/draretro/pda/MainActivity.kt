package com.draretro.pda

import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.draretro.pda.core.AppUpdater
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanFocus
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.scan.ScanKeyAccumulator
import com.draretro.pda.scan.ScanMode
import com.draretro.pda.scan.ScannerController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 唯一 Activity：承载 Compose 界面。
 * 扫码输入（物理键盘 / 外接扫码引擎）统一由 [ScanFocus] 判定是否拦截。
 */
class MainActivity : ComponentActivity() {

    private lateinit var keyAccumulator: ScanKeyAccumulator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first, because Settings.dedupeMs and Settings.minCodeLen are read right below.
        Settings.init(this)
        ScanInputHub.configure(Settings.dedupeMs) // 扫码去重窗口（来自设置）
        // 扫枪按键积累：衔接统一去重链路，并尊重“最小条码位数”阈值。
        keyAccumulator = ScanKeyAccumulator({ ScanInputHub.emit(it, "KEY_EVENT") }, Settings.minCodeLen)
        ScannerController.attach(this) // 绑定扫码引擎
        setContent { AppRoot() }

        // 启动后延迟 3 秒检查版本更新，不阻塞首屏。
        lifecycleScope.launch {
            delay(3_000)
            AppUpdater.checkForUpdate(this@MainActivity, lifecycleScope, true)
        }
    }

    override fun onResume() {
        super.onResume()
        AppUpdater.checkForUpdate(this, lifecycleScope, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attach in onCreate.
        ScannerController.detach()
    }

    /**
     * 扫码焦点活跃且为硬件扫码模式时，在 Activity 分发层拦截按键交给积累器；否则正常分发。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Each key-down refreshes ScanFocus, even when the event is not intercepted.
        if (event.action == KeyEvent.ACTION_DOWN) ScanFocus.touchKey()
        // The accumulator sees keys only in hardware scan mode with active focus. When it returns
        // false, the key goes to normal dispatch.
        if (ScanFocus.active && ScanMode.usesHardware(ScanMode.from(Settings.scanMode)) && keyAccumulator.onKeyEvent(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
