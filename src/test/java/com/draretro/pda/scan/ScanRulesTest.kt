/*
 * Unit checks of the scanning building blocks, with no screen involved. Synthetic digit key events
 * go to a key accumulator, hand-built intents go to a broadcast receiver, and codes are emitted
 * straight into the shared input hub. Each test collects whatever gets passed on into a list and
 * compares it, in order, with the expected codes. The hub is shared across tests, so its test
 * clears the dedupe state first and sets the window back to 800 ms at the end.
 */
package com.draretro.pda.scan

import android.content.Intent
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The rules the scan channels rest on: key accumulation, extra-key order, the dedupe window. */
@RunWith(RobolectricTestRunner::class)
class ScanRulesTest {
    /**
     * Each digit becomes its key code by offset from KEYCODE_0, so '5' gives KEYCODE_0 + 5; only
     * digits make sense here, and only key-down events are sent.
     */
    private fun ScanKeyAccumulator.type(text: String, enter: Boolean = true) {
        text.forEach { onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + (it - '0'))) }
        if (enter) onKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    /**
     * The expected list shows that "123" never reaches the callback, and that the pause drops "99"
     * rather than letting it prefix "5678".
     */
    @Test fun theAccumulatorDropsShortCodesStartsAfreshAfterAGapAndFlushesOnSilence() {
        val codes = ArrayList<String>()
        // The minimum length is passed as a function, so the accumulator reads it on each use
        // rather than once; here it is fixed at 4 and the gap at 100 ms.
        val acc = ScanKeyAccumulator({ codes += it }, minLength = { 4 }, gapMs = 100)
        acc.type("123")                                   // shorter than 4
        acc.type("1234")
        acc.type("99", enter = false)
        Thread.sleep(150)                                 // a pause longer than the gap: "99" is not kept
        acc.type("5678")
        acc.type("4321", enter = false)
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS)   // no Enter: the silence flushes it
        assertEquals(listOf("1234", "5678", "4321"), codes)
    }

    @Test fun customExtraKeysComeFirstThenTheBuiltInOnesThenAnyBarcodeLikeExtra() {
        val codes = ArrayList<String>()
        val receiver = ScannerBroadcastReceiver({ codes += it }, customExtras = listOf("my_code"))
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        receiver.onReceive(ctx, Intent("a").putExtra("barcode", "B-1111").putExtra("my_code", "C-2222"))
        // With both "data" and "value" present, the expected code is the "value" one, so the
        // built-in keys are tried with "value" ahead of "data".
        receiver.onReceive(ctx, Intent("a").putExtra("data", "D-3333").putExtra("value", "V-4444"))
        // A Long under an unknown key is expected to come through as its text, "56789", while the
        // short "x" under "note" is not.
        receiver.onReceive(ctx, Intent("a").putExtra("odd_key", 56789L).putExtra("note", "x"))
        // This intent yields no code at all, which is why four intents give three expected
        // entries.
        receiver.onReceive(ctx, Intent("a").putExtra("odd_key", "line\nbreak"))
        assertEquals(listOf("C-2222", "V-4444", "56789"), codes)
    }

    @Test fun theDedupeWindowKeepsTheFirstChannelOnly() = runBlocking {
        val got = ArrayList<String>()
        // Unconfined dispatch with an undispatched start subscribes on this thread before any emit
        // below, so no code is missed before the collector first suspends.
        val job = launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) { ScanInputHub.codes.collect { got += it } }
        ScanInputHub.resetDedupe()
        ScanInputHub.configure(200)
        ScanInputHub.emit("A1", "BROADCAST")
        ScanInputHub.emit("A1", "KEY_EVENT")              // another channel inside the window: dropped
        ScanInputHub.emit("A1", "BROADCAST")              // the same channel again counts
        Thread.sleep(250)
        ScanInputHub.emit("A1", "KEY_EVENT")              // after the window
        ScanInputHub.configure(5)                         // held to at least 100 ms
        ScanInputHub.emit("A1", "CAMERA")
        job.cancel()
        assertEquals(listOf("A1", "A1", "A1"), got)
        ScanInputHub.configure(800)
    }
}
