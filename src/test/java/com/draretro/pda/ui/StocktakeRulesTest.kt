/*
 * Checks stocktake logic directly on state holders and the offline store, with a fresh harness and
 * a logged-in session before each test. The first test feeds typed text through a row's
 * quantity-change callable and watches actualQty in base units as the selected unit changes. The
 * second queues pending stocktakes and flushes them, first against an unreachable server and then
 * the stub, and counts what the stub recorded.
 */
package com.draretro.pda.ui

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.draretro.pda.AppHarness
import com.draretro.pda.core.Api
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the stocktake rests on: unit conversion of counts, and the offline queue. */
@RunWith(RobolectricTestRunner::class)
class StocktakeRulesTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        AppHarness.fresh()
        AppHarness.loggedIn()
    }

    @Test fun countsAreKeptInBaseUnitsWhateverUnitTheyAreTypedIn() {
        // System quantity 48 in the base unit 罐, with packs of 6 (提) and 24 (箱).
        val r = Api.StockRow("P004", "可乐 330ml", "6940000000012", 48.0, "罐", packs = listOf(
            Api.PackRef("P004", 1, "提", 6.0, "16940000000019"), Api.PackRef("P004", 2, "箱", 24.0, "26940000000016")))
        val numEdit = mutableStateMapOf<String, String>()
        val scanned = mutableStateOf(emptyList<Api.StockRow>())
        val rows = mutableStateOf(listOf(r))
        val type = StocktakeRowQtyChange(numEdit, r, scanned, rows)
        // type is called like a function with the typed text; the unit is the base one at first,
        // so "5" gives 5.0 and the row joins scanned.
        type("5")
        assertEquals(5.0, r.actualQty!!, 0.0)
        assertEquals(listOf(r), scanned.value)
        CommonUnitState.setSel("P004", 2)                      // 箱 of 24
        // In 箱, "1.5" becomes 1.5 × 24 = 36 base units.
        type("1.5")
        assertEquals(36.0, r.actualQty!!, 0.0)
        type("abc")                                            // not a number: the count stays
        assertEquals(36.0, r.actualQty!!, 0.0)
        // Empty text clears the count to null rather than 0.
        type("")
        assertNull(r.actualQty)
        // Reset restores the system 48 and shows it in the selected 箱 as 48 / 24 = "2".
        StocktakeRowResetToSystem(r, numEdit, scanned, rows)()
        assertEquals(48.0, r.actualQty!!, 0.0)
        assertEquals("2", numEdit["P004"])                     // shown in 箱
        // Clear removes both the count and the row's place in scanned.
        StocktakeRowClear(r, numEdit, scanned, rows)()
        assertNull(r.actualQty)
        assertTrue(scanned.value.isEmpty())
    }

    @Test fun theQueueHoldsOneEntryPerKeyAndIsSentOnceWhenTheBackEndAnswers() = runBlocking {
        val items = listOf(Api.StockRow("P001", "矿泉水 550ml", "6901234567892", 30.0, "瓶", actualQty = 28.0))
        OfflineStore.addPending(ctx, OfflineStore.PendingStocktake("k1", "B001", "", items = items))
        // A repeated key keeps one entry, so three adds leave two pending.
        OfflineStore.addPending(ctx, OfflineStore.PendingStocktake("k1", "B001", "", items = items))
        OfflineStore.addPending(ctx, OfflineStore.PendingStocktake("k2", "B001", "复盘", items = items))
        val pending = mutableStateOf(0)
        Settings.serverUrl = "http://127.0.0.1:1"               // out of reach: nothing is sent or dropped
        // flushPending answers how many were sent and writes the count still queued into pending.
        assertEquals(0, flushPending(ctx, pending))
        assertEquals(2, pending.value)
        Settings.serverUrl = AppHarness.stub.url
        assertEquals(2, flushPending(ctx, pending))
        assertEquals(0, pending.value)
        assertEquals(2, AppHarness.stub.stocktakes.size)
        // The stub records both stocktakes and sets P001's stock to the counted 28.
        assertEquals(28.0, AppHarness.stub.stock.getValue("B001").getValue("P001"), 0.0)
        Api.submitStocktake("B001", "", items, "k1")           // a repeat of a sent key is applied once
        assertEquals(2, AppHarness.stub.stocktakes.size)
    }
}
