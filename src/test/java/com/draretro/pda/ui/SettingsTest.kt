/*
 * Drives the settings tab of a logged-in app, starting every test on that tab. Each test checks
 * both the values saved in Settings and their effect elsewhere: scan mode, advanced scan values,
 * the broadcast diagnostics list and the app update flow. Broadcasts go out through the
 * application context and are handled at once by idling the main looper.
 */
package com.draretro.pda.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draretro.pda.AppHarness
import com.draretro.pda.AppHarness.input
import com.draretro.pda.AppHarness.startLoggedIn
import com.draretro.pda.AppHarness.waitForText
import com.draretro.pda.MainActivity
import com.draretro.pda.core.AppUpdater
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanDiagnostics
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.scan.ScannerBroadcastReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings tab's jobs (J13) and the app update (J14). */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() {
        scenario = compose.startLoggedIn()
        compose.onNodeWithText("设置").performClick()
    }

    private fun broadcast(action: String, key: String, code: String) {
        ApplicationProvider.getApplicationContext<android.content.Context>().sendBroadcast(Intent(action).putExtra(key, code))
        ShadowLooper.idleMainLooper()
    }

    @Test fun theScanModeIsPickedFromEveryModeAndSaved() {
        compose.onNodeWithText("自动模式（推荐）").performClick()
        // The mode menu items are found as clickable nodes inside a popup; exactly four are
        // expected, one per mode.
        val items = compose.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))
        items.assertCountEquals(4)
        items[3].performClick()                                           // MANUAL
        compose.onNodeWithText("彻底关闭扫码枪输入，只接受手动键入（补录或扫码枪坏了时用）。").assertExists()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals("MANUAL", Settings.scanMode)
        compose.onNodeWithText("已保存模式：（广播 0 个）").assertExists()
    }

    @Test fun advancedSettingsAreSavedAndTakeEffectAtOnce() {
        // The first "展开 ▼" opens the advanced section; the diagnostics test opens the second.
        compose.onAllNodesWithText("展开 ▼")[0].performScrollTo().performClick()
        compose.input("去重(ms)").performTextReplacement("3000")
        compose.input("最小码长").performTextReplacement("abc")          // not a number: the old value stays
        compose.input("广播 action").performTextInput("my.scan.ACTION")
        compose.input("extra key").performTextInput("my_code")
        compose.onNodeWithText("保存并生效").performScrollTo().performClick()
        compose.onNodeWithText("✓ 已保存并立即生效").assertExists()
        assertEquals(3000L, Settings.dedupeMs)
        // 4 is the value held before the rejected input.
        assertEquals(4, Settings.minCodeLen)
        // Saving the advanced values leaves the server address as the stub's.
        assertEquals(AppHarness.stub.url, Settings.serverUrl)
        compose.onNodeWithText("商品").performClick()                    // scanners are heard on 商品 and 盘点
        AppHarness.keyboard(scenario, visible = false)
        compose.waitForIdle()
        broadcast("my.scan.ACTION", "my_code", "6901234567892")            // the new action and key, right away
        assertEquals("BROADCAST", ScanInputHub.lastChannel.value)
        // Diagnostics events are kept newest first, so the broadcast just sent is at the head.
        assertEquals("6901234567892", ScanDiagnostics.events.value.first().code)
        Thread.sleep(1_000)                                                  // past the old 800 ms window
        ScanInputHub.emit("6901234567892", "KEY_EVENT")
        // One second after the broadcast, the KEY_EVENT copy is still inside the new 3000 ms
        // window and is dropped.
        assertEquals("BROADCAST", ScanInputHub.lastChannel.value)           // still inside the new one
    }

    @Test fun diagnosticsShowTheBroadcastsNewestFirstAndClear() {
        broadcast("com.android.scanner.broadcast", "barcode", "11112222")
        broadcast("nlscan.action.SCANNER_RESULT", "SCAN_RESULT", "33334444")
        compose.onAllNodesWithText("展开 ▼")[1].performScrollTo().performClick()
        // The header is expected to show the number of built-in broadcast actions.
        compose.onNodeWithText("${ScannerBroadcastReceiver.ACTIONS.size} 条").assertExists()
        compose.onNodeWithText("事件 2 条（最近 6 条）：").assertExists()
        val lines = compose.onAllNodesWithText("· [BROADCAST]", substring = true).fetchSemanticsNodes()
            .map { it.config.toString() }
        // Each node's semantics config is searched as text; the later broadcast must be on the
        // first line, the earlier on the second.
        assertEquals(listOf(true, true), listOf("33334444" in lines[0], "11112222" in lines[1]))
        compose.onNodeWithText("清空事件").performScrollTo().performClick()
        compose.onNodeWithText("事件 0 条（最近 6 条）：").assertExists()
    }

    /** The update check posts its toasts and dialog to the main looper from another thread. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

    @Test fun updateCheckSaysNewestOrOffersTheNewVersionAndChecksTheDownload() {
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        until { ShadowToast.getTextOfLatestToast() == "已是最新版本 1.3.20" }
        // A higher versionCode in the stub's answer makes the next check see 1.3.21 as newer.
        AppHarness.stub.appVersion.apply {
            addProperty("versionCode", 35); addProperty("version", "1.3.21"); addProperty("updateDesc", "盘点支持多包装")
        }
        // The silent check on resume shows the dialog (on the main thread, as on a device; the test
        // dispatcher of the screen's own scope would show it from a worker thread).
        AppUpdater::class.java.getDeclaredField("lastSilentCheckAt").apply { isAccessible = true }.setLong(null, 0L)
        // Going down to STARTED and back to RESUMED runs the resume path again, which starts the
        // silent check.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("发现新版本 1.3.21", shadowOf(dialog).title)
        assertEquals("当前版本：1.3.20\n\n盘点支持多包装", shadowOf(dialog).message)
        // The stub's apk body is a plain string, so the download is expected to fail the package
        // check with a toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { ShadowToast.getTextOfLatestToast() == "安装包损坏，请重新下载" }
        scenario.onActivity {
            // The download is kept under this name in the app's external Downloads folder, holding
            // exactly the stub's apk text.
            val apk = File(it.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "draretro-pda-update.apk")
            assertEquals(AppHarness.stub.appVersion["apk"].asString, apk.readText())
        }
    }
}
