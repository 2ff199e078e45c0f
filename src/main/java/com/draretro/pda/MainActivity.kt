/*
 * Hosts the whole app in one activity and routes scanner input into the Compose screens. onCreate
 * loads Settings first, then sets up the dedupe hub and the key accumulator, which both read it.
 * Key events pass through dispatchKeyEvent, which hands them to the accumulator while ScanFocus is
 * active. The accumulator emits finished codes into ScanInputHub. AppRoot collects those codes,
 * tags each with a rising sequence number, and passes the code to the product or stocktake tab,
 * which clears it through a callback. ScanFocus is shared state: AppRoot sets its active flag and
 * clears lastKeyAt, and dispatchKeyEvent reads the flag and refreshes lastKeyAt.
 */
package com.draretro.pda

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import com.draretro.pda.core.AppUpdater
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanFocus
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.scan.ScanKeyAccumulator
import com.draretro.pda.scan.ScanMode
import com.draretro.pda.scan.ScannerController
import com.draretro.pda.ui.CameraScanScreen
import com.draretro.pda.ui.LoginScreen
import com.draretro.pda.ui.ProductScreen
import com.draretro.pda.ui.SettingsScreen
import com.draretro.pda.ui.StocktakeScreen
import com.draretro.pda.ui.StoreBar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 唯一 Activity：承载 Compose 界面。
 * 扫码输入（物理键盘 / 外接扫码引擎）统一由 [ScanFocus] 判定是否拦截。
 */
class MainActivity : ComponentActivity() {

    /**
     * Assigned in onCreate; dispatchKeyEvent depends on it already being set.
     */
    private lateinit var keyAccumulator: ScanKeyAccumulator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything reads dedupeMs, minCodeLen or scanMode below.
        Settings.init(this)
        ScanInputHub.configure(Settings.dedupeMs) // 扫码去重窗口（来自设置）
        // 扫枪按键积累：衔接统一去重链路，并尊重“最小条码位数”阈值。
        keyAccumulator = ScanKeyAccumulator({ ScanInputHub.emit(it, "KEY_EVENT") }, { Settings.minCodeLen })
        // Paired with detach in onDestroy.
        ScannerController.attach(this) // 绑定扫码引擎
        setContent(content = appContent)

        // 启动后延迟 3 秒检查版本更新，不阻塞首屏。
        lifecycleScope.launch {
            delay(3_000)
            AppUpdater.checkForUpdate(this@MainActivity, lifecycleScope, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the activity comes back to the foreground, in addition to the delayed
        // startup check.
        AppUpdater.checkForUpdate(this, lifecycleScope, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        ScannerController.detach()
    }

    /**
     * 扫码焦点活跃且为硬件扫码模式时，在 Activity 分发层拦截按键交给积累器；否则正常分发。
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every key-down updates lastKeyAt, whether or not the accumulator takes the key;
        // AppRoot's idle loop reads this timestamp.
        if (event.action == KeyEvent.ACTION_DOWN) ScanFocus.touchKey()
        // The accumulator sees keys only in AUTO or KEYBOARD mode with active focus. When it returns
        // false, the key goes to normal dispatch.
        if (ScanFocus.active && ScanMode.usesKeys(ScanMode.from(Settings.scanMode)) && keyAccumulator.onKeyEvent(event)) {
            // Consuming the key here keeps it away from any focused text field.
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppRoot() {
    // Both token and branchId must be non-blank; the value is read once and then kept by remember.
    var loggedIn by remember { mutableStateOf(Settings.token.isNotBlank() && Settings.branchId.isNotBlank()) }
    var tab by remember { mutableStateOf(0) }            // 0 商品  1 盘点  2 设置
    // 扫码事件：每次新码给一个递增 seq
    var scanEvent by remember { mutableStateOf<ScanEvent?>(null) }
    // The counter makes a repeated scan produce a new value. Scanning "A" twice gives
    // ScanEvent("A",1) then ScanEvent("A",2). Because these are unequal data-class values, the
    // state still changes and the screens see the second scan.
    var seq by remember { mutableStateOf(0L) }
    var showCamera by remember { mutableStateOf(false) }   // 商品/盘点按钮触发的相机
    // Keyed on Unit, so a single collector lives as long as AppRoot is composed.
    LaunchedEffect(Unit) { ScanInputHub.codes.collect { c -> seq++; scanEvent = ScanEvent(c, seq) } }
    // 软键盘收起时扫码走全局；键盘展开时交给页内输入。
    val keyboardOpen = WindowInsets.isImeVisible
    // Recomputed on each recomposition. For example, when logged in on tab 2, or with the soft
    // keyboard up, this is false, so dispatchKeyEvent passes keys through normally.
    ScanFocus.active = loggedIn && !keyboardOpen && (tab == 0 || tab == 1)

    // 键盘空闲自动收起：距上次按键超过 idleBackMs 即收起键盘。
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val activityContext = LocalContext.current
    // Remembered once, so a later change to idleBackMs takes effect only after AppRoot leaves and
    // re-enters composition.
    val idleBackMsRef = remember { Settings.idleBackMs }   // ≤0 关闭
    // Restarts whenever keyboardOpen changes; closing the keyboard cancels the running loop.
    LaunchedEffect(keyboardOpen, idleBackMsRef) {
        if (!keyboardOpen || idleBackMsRef <= 0) return@LaunchedEffect
        // 等 250ms 后再开始轮询。
        delay(250)
        while (true) {
            val lastActivity = ScanFocus.lastKeyAt
            // A lastKeyAt of 0 means no key since the last reset. With idleBackMs 5000 and the
            // last key 5000 ms ago, the keyboard is hidden.
            if (lastActivity > 0 && System.currentTimeMillis() - lastActivity >= idleBackMsRef) {
                // 除 clearFocus 外，再通过 InputMethodManager 强制隐藏软键盘。
                focusManager.clearFocus()
                (activityContext as? Activity)?.let { activity ->
                    activity.currentFocus?.clearFocus()
                    try {
                        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        (activity.currentFocus?.windowToken ?: activity.window?.decorView?.windowToken)?.let {
                            imm?.hideSoftInputFromWindow(it, 0)
                        }
                    } catch (_: Exception) { /* IME 服务不可用时回退到 keyboardController.hide */ }
                }
                keyboardController?.hide()
                // 重新武装到下一次真实调码；不立刻再触发，避免无键盘时反复触发。
                ScanFocus.lastKeyAt = 0L
                // After leaving the loop, polling starts again only when keyboardOpen changes and
                // re-triggers the effect.
                break
            }
            delay(250)
        }
    }

    // Returns before building the Scaffold; a successful login also resets the tab to products.
    if (!loggedIn) { LoginScreen { loggedIn = true; tab = 0 }; return }

    // 相机作为「覆盖层」叠在标签页之上。
    Box(Modifier.fillMaxSize()) {
    Scaffold(
        bottomBar = {
            NavigationBar(modifier = Modifier.height(58.dp)) {
                NavigationBarItem(selected = tab == 0, onClick = { tab = 0 },
                    icon = productTabIcon, label = productTabLabel)
                NavigationBarItem(selected = tab == 1, onClick = { tab = 1 },
                    icon = stocktakeTabIcon, label = stocktakeTabLabel)
                NavigationBarItem(selected = tab == 2, onClick = { tab = 2 },
                    icon = settingsTabIcon, label = settingsTabLabel)
            }
        }
    ) { pad ->
        // imePadding()：键盘弹出时整个内容顶起来、不被键盘挡住；键盘收起时无影响。
        Column(Modifier.padding(pad).fillMaxSize().imePadding()) {
            // The same pending code goes to whichever scanning tab is showing, until that tab
            // clears it.
            val code = scanEvent?.code
            // 各页共用的顶栏：显示当前门店 / 用户
            StoreBar(Settings.branchName, Settings.userName)
            // 按 tab 切换标签内容
            when (tab) {
                // Setting scanEvent to null stops the same code from being handled again on
                // recomposition.
                0 -> ProductScreen(code, onConsumed = { scanEvent = null }, onOpenCamera = { showCamera = true })
                1 -> StocktakeScreen(code, consumed = { scanEvent = null }, openCamera = { showCamera = true })
                else -> SettingsScreen { loggedIn = false }
            }
        }
    }
    // 相机覆盖层：挂在 Scaffold 之上
    if (showCamera) {
        // Declared after the Scaffold inside the Box, so the black surface draws over the tabs and
        // the bottom bar.
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            // Both callbacks only close the overlay; the camera result is not passed on to
            // scanEvent here.
            CameraScanScreen(onResult = { showCamera = false }, onClose = { showCamera = false })
        }
    }
    }   // ← 关 Box
}
