/*
 * Drives the running app through its real entry points to check scanning end to end. Vendor
 * broadcasts go out through the application context, digit keys are dispatched to the activity as
 * a keyboard-wedge scanner would type them, and camera requests are answered through Robolectric's
 * activity shadow. Each test starts logged in, with the soft keyboard reported hidden. What got
 * through is read from the lookup card text appearing, from ScanInputHub.lastChannel, or by
 * collecting ScanInputHub.codes around a block with taken.
 */
package com.draretro.pda.scan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsNotFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draretro.pda.AppHarness
import com.draretro.pda.AppHarness.has
import com.draretro.pda.AppHarness.input
import com.draretro.pda.AppHarness.startLoggedIn
import com.draretro.pda.AppHarness.waitForText
import com.draretro.pda.MainActivity
import com.draretro.pda.core.Settings
import com.draretro.pda.ui.decodeBarcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** Hardware scanning (J15), camera scanning (J16) and the keyboard idle hide's key activity (J17). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    /**
     * An empty rule, because the activity comes from the harness's startLoggedIn rather than from
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() {
        scenario = compose.startLoggedIn()
        // The product tab refuses scans while the soft keyboard shows, as
        // noScanIsTakenOnTheSettingsTabOrWhileTheSoftKeyboardShows expects, so each test starts
        // with it reported hidden.
        AppHarness.keyboard(scenario, visible = false)
        compose.waitForIdle()
    }

    private fun broadcast(action: String, key: String, code: String) {
        ctx.sendBroadcast(Intent(action).putExtra(key, code))
        // Idling the main looper runs the receiver now, so the code is handled before the caller's
        // next assertion.
        ShadowLooper.idleMainLooper()
    }

    /** Keys as a keyboard-wedge scanner types them, then Enter; answers whether the activity took them. */
    private fun typeKeys(code: String): Boolean {
        // Starts true and is ANDed with each key-down result, so one refused key makes the whole
        // scan count as not taken; key-up results are ignored.
        var taken = true
        scenario.onActivity { a ->
            for (k in code.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER) {
                // The dispatch sits on the left of && so it runs for every key, even after an
                // earlier key was refused.
                taken = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, k)) && taken
                a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, k))
            }
        }
        compose.waitForIdle()
        return taken
    }

    @Test fun aVendorBroadcastReachesTheLookup() {
        broadcast("com.android.scanner.broadcast", "barcode", "6901234567892")
        compose.waitForText("商品信息（在库）")
        assertEquals("BROADCAST", ScanInputHub.lastChannel.value)
    }

    /** Runs [block] and answers the codes that got through to the screens meanwhile. */
    private fun taken(block: () -> Unit): List<String> {
        val got = ArrayList<String>()
        // Subscribes before block runs, so codes emitted synchronously inside block are caught;
        // the job is cancelled afterwards because collect never returns on its own.
        val job = CoroutineScope(Dispatchers.Unconfined).launch(start = CoroutineStart.UNDISPATCHED) {
            ScanInputHub.codes.collect { got += it }
        }
        block()
        job.cancel()
        return got
    }

    @Test fun aKeyboardWedgeScanReachesTheLookupButOneShorterThanTheSavedMinimumDoesNot() {
        compose.onNodeWithText("设置").performClick()
        compose.onAllNodesWithText("展开 ▼")[0].performScrollTo().performClick()
        compose.input("最小码长").performTextReplacement("8")
        compose.onNodeWithText("保存并生效").performScrollTo().performClick()
        compose.onNodeWithText("商品").performClick()
        compose.waitForIdle()
        // With the minimum saved as 8, the seven-digit code passes no code to the hub, yet the
        // activity still reports the keys as taken.
        assertEquals(emptyList<String>(), taken { assertTrue(typeKeys("6901234")) })
        // The source label appears only on a lookup card, so its absence shows that no lookup ran.
        assertFalse(compose.has("来源:"))
        assertTrue(typeKeys("6901234567892"))
        compose.waitForText("商品信息（在库）")
    }

    @Test fun theSameCodeFromTwoChannelsInsideTheWindowCountsOnce() {
        broadcast("com.android.scanner.broadcast", "barcode", "6901234567892")
        // The broadcast arrives first and wins; the key copy of the same code inside the window is
        // dropped, so lastChannel stays BROADCAST and the list holds one line.
        typeKeys("6901234567892")
        compose.waitForText("1 项 / 共 1 件")             // each lookup of a library product lists 1
        assertEquals("BROADCAST", ScanInputHub.lastChannel.value)
    }

    @Test fun eachScanModeTakesItsOwnChannelsOnly() {
        // Expected codes per mode, in arrival order: the typed code comes first, then the
        // broadcast. MANUAL takes neither, AUTO takes both.
        val wanted = mapOf("MANUAL" to listOf(), "KEYBOARD" to listOf("11110001"),
            "BROADCAST" to listOf("22220002"), "AUTO" to listOf("11110001", "22220002"))
        for ((mode, codes) in wanted) {
            Settings.scanMode = mode
            val got = taken {
                // The mode is the assertion message; typeKeys must report the keys taken exactly
                // when that mode lets the keyboard code through.
                assertEquals(mode, "11110001" in codes, typeKeys("11110001"))
                broadcast("nlscan.action.SCANNER_RESULT", "SCAN_RESULT", "22220002")
            }
            assertEquals(mode, codes, got)
        }
    }

    @Test fun noScanIsTakenOnTheSettingsTabOrWhileTheSoftKeyboardShows() {
        val got = taken {
            compose.onNodeWithText("设置").performClick()
            compose.waitForIdle()
            // On the settings tab the activity also refuses the keys, so typeKeys answers false.
            assertFalse(typeKeys("6901234567892"))
            broadcast("com.android.scanner.broadcast", "barcode", "6901234567892")
            compose.onNodeWithText("商品").performClick()
            compose.waitForIdle()                            // nothing was kept for later
            // Back on the product tab, the shown soft keyboard alone is enough to refuse the next
            // broadcast.
            AppHarness.keyboard(scenario, visible = true)
            compose.waitForIdle()
            broadcast("com.android.scanner.broadcast", "barcode", "6901234567892")
        }
        assertEquals(emptyList<String>(), got)
    }

    @Test fun aCameraPictureOfABarcodeIsLookedUpAndACancelSaysSo() {
        compose.onNodeWithText("📷").performClick()
        compose.onNodeWithText("📷 相机扫码").assertExists()
        var shot = cameraRequest()
        // A cancelled result must show the cancel message and leave the overlay open until it is
        // closed by hand.
        scenario.onActivity { shadowOf(it).receiveResult(shot.intent, Activity.RESULT_CANCELED, null) }
        compose.waitForText("已取消拍照")
        compose.onNodeWithText("关闭").performClick()
        assertFalse(compose.has("📷 相机扫码"))

        compose.onNodeWithText("📷").performClick()
        // The result intent sent below is empty, so the barcode reaches the app only through the
        // cache file written just before it.
        shot = cameraRequest()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        writeBarcode("6901234567892", File(ctx.cacheDir, "pda_camera.jpg"))   // the camera app's part
        scenario.onActivity { shadowOf(it).receiveResult(shot.intent, Activity.RESULT_OK, Intent()) }
        compose.waitForText("商品信息（在库）")
        assertEquals("CAMERA", ScanInputHub.lastChannel.value)
        assertFalse(compose.has("📷 相机扫码"))
    }

    /**
     * decodeBarcode is expected to answer null both for an image with no barcode and for a file
     * that does not exist.
     */
    @Test fun aPictureWithoutABarcodeDecodesToNothing() {
        val f = File(ctx.cacheDir, "blank.png")
        val bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNull(decodeBarcode(f))
        assertNull(decodeBarcode(File(ctx.cacheDir, "missing.jpg")))
    }

    @Test fun theSoftKeyboardHidesItselfAfterIdleBackMsWithoutTyping() {
        AppHarness.keyboard(scenario, visible = true)
        compose.waitForIdle()
        assertFalse(ScanFocus.active)                        // typing goes to the field, not the scanner
        // Zeroing lastKeyAt lets the test see typing set it, and later see the idle hide put it
        // back to 0.
        ScanFocus.lastKeyAt = 0L
        compose.input("条码").performTextInput("69")
        assertTrue(ScanFocus.lastKeyAt > 0L)                  // typing is key activity
        val typedAt = ScanFocus.lastKeyAt
        compose.waitUntil(Settings.idleBackMs + 3_000) { ScanFocus.lastKeyAt == 0L }   // hidden, then re-armed
        // Guards against an early hide: at least idleBackMs must separate the typing from the
        // observed reset.
        assertTrue(System.currentTimeMillis() - typedAt >= Settings.idleBackMs)
        compose.input("条码").assertIsNotFocused()
    }

    /**
     * Encodes into a 600 by 200 bit matrix, then draws the set bits onto a white bitmap 80 pixels
     * larger each way, offset by 40, which leaves a white margin on every side. The file is
     * written as PNG whatever its name.
     */
    private fun writeBarcode(code: String, f: File) {
        val m = Code128Writer().encode(code, BarcodeFormat.CODE_128, 600, 200)
        val bmp = Bitmap.createBitmap(m.width + 80, m.height + 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        for (x in 0 until m.width) for (y in 0 until m.height) if (m[x, y]) bmp.setPixel(x + 40, y + 40, Color.BLACK)
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The camera overlay asks for the picture from an effect: wait for its request. */
    private fun cameraRequest(): ShadowActivity.IntentForResult {
        var r: ShadowActivity.IntentForResult? = null
        // `r ?:` keeps the first request found, since nextStartedActivityForResult removes it and
        // a later poll would give null; polling for up to 5 s covers the effect that starts the
        // request.
        compose.waitUntil(5_000) { scenario.onActivity { r = r ?: shadowOf(it).nextStartedActivityForResult }; r != null }
        return r!!
    }
}
