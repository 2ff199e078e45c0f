/*
 * Drives the stocktake tab end to end under Robolectric. Before every test, setUp calls
 * AppHarness.fresh and then loggedIn. Each test then opens MainActivity, switches to the 盘点 tab,
 * feeds codes through ScanInputHub and taps or types on Compose nodes. It checks both the screen
 * and the stub back end's in-memory maps. The persisted draft for branch B001 is read straight
 * from OfflineStore, so a test can wait for the stored quantity rather than only the shown text.
 * Offline cases point Settings.serverUrl at an unreachable port and later back at stub.url.
 */
package com.draretro.pda.ui

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import com.draretro.pda.AppHarness.waitForText
import com.draretro.pda.MainActivity
import com.draretro.pda.core.OfflineStore
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanInputHub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The stocktake tab's jobs (J11, J12), driven from the screen against the stub back end. */
@RunWith(RobolectricTestRunner::class)
class StocktakeTest {
    /**
     * An empty rule launches no activity itself; openStocktake starts one through
     * AppHarness.start, and the rule then finds nodes in whatever Compose content that activity
     * shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val stub get() = AppHarness.stub
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() {
        AppHarness.fresh()
        AppHarness.loggedIn()
    }

    /**
     * Waits for 扫码台 before clicking the tab, so the app is up, and for 已盘 after, so the stocktake
     * screen is present; the scenario is returned so a test can close it to simulate a restart.
     */
    private fun openStocktake(): ActivityScenario<MainActivity> {
        val s = AppHarness.start()
        compose.waitForText("扫码台")
        compose.onNodeWithText("盘点").performClick()
        compose.waitForText("已盘")
        return s
    }

    /**
     * waitForIdle lets recomposition settle, so the next wait or assertion sees the scan's effect.
     */
    private fun scan(code: String) { ScanInputHub.emit(code, "BROADCAST"); compose.waitForIdle() }

    /**
     * Null when there is no stored draft for B001 or no row for pid; quantities are in base units,
     * so a case of 24 reads 24.0.
     */
    private fun draftQty(pid: String) = OfflineStore.loadStocktakeDraft(ctx, "B001")?.firstOrNull { it.productId == pid }?.actualQty

    @Test fun aPackBarcodeCountsItsPackSizeAndTheCountIsSubmitted() {
        openStocktake()
        compose.waitForText("清单 3 项")
        scan("16901234567899")                              // a case of 24 矿泉水
        compose.waitForText("矿泉水 550ml：+1箱")
        compose.onNode(hasSetTextAction() and hasText("24")).assertExists()
        // Polls for up to 5 seconds, because the draft file is checked rather than the screen.
        compose.waitUntil(5_000) { draftQty("P001") == 24.0 }
        compose.onNodeWithText("提交盘点").performClick()
        compose.waitForText("✓ 盘点完成：单号 ST0001，共 1 项，差异 1 项")
        // A successful submit sets the stub's stock to the counted quantity and removes the stored
        // draft.
        assertEquals(24.0, stub.stock.getValue("B001").getValue("P001"), 0.0)
        assertNull(OfflineStore.loadStocktakeDraft(ctx, "B001"))
    }

    @Test fun aKeywordFindsRowsThatAreCountedInBaseOrPackUnits() {
        openStocktake()
        compose.waitForText("清单 3 项")
        compose.input("查找").performTextInput("可乐")
        // The keyword narrows the list to the 可乐 row, whose system quantity is 48 in its base unit
        // 罐.
        compose.waitForText("系统 48 罐")
        assertFalse(compose.has("矿泉水"))
        // =系统 copies the system quantity into the count, so the draft holds 48.
        compose.onNodeWithText("=系统").performClick()
        compose.waitUntil(5_000) { draftQty("P004") == 48.0 }
        compose.onNodeWithText("罐").performClick()           // the unit dropdown
        compose.onNodeWithText("提（6罐）").performClick()
        compose.onNode(hasSetTextAction() and hasText("8")).assertExists()   // 48 罐 shown as 8 提
        compose.onNodeWithText("提").performClick()
        compose.onNodeWithText("箱（24罐）").performClick()
        // The same 48 罐 in cases of 24 is 48 / 24 = 2.
        compose.onNode(hasSetTextAction() and hasText("2")).assertExists()
        compose.onNodeWithText("箱").performClick()
        compose.onNodeWithText("提（6罐）").performClick()
        compose.onNode(hasSetTextAction() and hasText("8")).performTextReplacement("3")
        compose.waitUntil(5_000) { draftQty("P004") == 18.0 }   // 3 packs of 6
        // 清空 removes the draft completely; the wait expects null, not an empty list.
        compose.onNodeWithText("清空").performClick()
        compose.waitUntil(5_000) { OfflineStore.loadStocktakeDraft(ctx, "B001") == null }
    }

    @Test fun theDraftSurvivesARestart() {
        val first = openStocktake()
        compose.waitForText("清单 3 项")
        scan("16940000000019")                              // a pack of 6 可乐
        compose.waitUntil(5_000) { draftQty("P004") == 6.0 }
        // The first activity is closed before a second one opens, so the count of 6 can only come
        // from storage.
        first.close()
        openStocktake()
        compose.waitForText("已盘 1 项")
        compose.onNode(hasSetTextAction() and hasText("6")).assertExists()
    }

    @Test fun offlineUsesTheCachedListAndQueuesTheSubmitUntilTheBackEndAnswers() {
        openStocktake()
        compose.waitForText("清单 3 项")
        scan("16901234567899")
        compose.waitForText("矿泉水 550ml：+1箱")
        Settings.serverUrl = "http://127.0.0.1:1"            // the back end is out of reach
        // With the back end unreachable, refresh falls back to the cached list of 3 rows and marks
        // the tab 离线.
        compose.onNodeWithText("刷新").performClick()
        compose.waitForText("使用缓存清单 3 项")
        compose.onNodeWithText("离线").assertExists()
        compose.onNodeWithText("提交盘点").performClick()
        compose.waitForText("已存为离线待传 1 笔")
        compose.onNodeWithText("待补交 1 笔").assertExists()
        // Nothing reached the stub while the submit sat in the offline queue.
        assertTrue(stub.stocktakes.isEmpty())
        Settings.serverUrl = stub.url
        // Once the URL points at the stub again, a refresh resends the queued stocktake, and the
        // queue count drops to 0.
        compose.onNodeWithText("刷新").performClick()
        compose.waitForText("✓ 已补交离线盘点 1 笔")
        assertEquals(1, stub.stocktakes.size)
        assertEquals(24.0, stub.stock.getValue("B001").getValue("P001"), 0.0)
        assertEquals(0, OfflineStore.pendingCount(ctx))
    }

    @Test fun aQueueThatCannotBeWrittenIsToldAsAFailure() {
        openStocktake()
        compose.waitForText("清单 3 项")
        scan("16901234567899")
        compose.waitForText("矿泉水 550ml：+1箱")
        // A directory at the queue file's path makes writing that file fail.
        File(ctx.filesDir, "offline/stocktake_pending.json").mkdirs()   // storage refuses the queue file
        Settings.serverUrl = "http://127.0.0.1:1"
        compose.onNodeWithText("提交盘点").performClick()
        compose.waitForText("（且本地保存失败，请重试）")
    }

    @Test fun anUnknownCodeIsCreatedShelvedAndCounted() {
        openStocktake()
        compose.waitForText("清单 3 项")
        scan("6950000000010")
        compose.waitForText("新品建档：6950000000010")
        compose.onNodeWithText("建档并计入盘点").performScrollTo().performClick()
        // Creating before a name is entered only shows the required-name hint.
        compose.onNodeWithText("请填写商品名称（可点「AI 读取」自动获取）").assertExists()
        compose.onNodeWithText("AI 读取").performScrollTo().performClick()
        // The stub answers from its catalogue with source catalog, so the name field is filled
        // with 燕麦牛奶 250ml.
        compose.waitForText("✓ 已识别（来源 catalog）：燕麦牛奶 250ml　参考建议价 ¥4.5")
        compose.input("名称").assertExists()
        compose.onNode(hasSetTextAction() and hasText("燕麦牛奶 250ml")).assertExists()
        compose.onNodeWithText("点击选择（可留空）").performScrollTo().performClick()
        compose.onNodeWithText("饮料").performClick()
        // The count field starts at 1 and is set to 2 before creating.
        compose.onNode(hasSetTextAction() and hasText("1")).performTextReplacement("2")
        compose.onNodeWithText("建档并计入盘点").performScrollTo().performClick()
        compose.waitForText("✓ 已建档并本店上架：燕麦牛奶 250ml（盘点数量 2 件）")
        val created = stub.products.values.single { it["barcode"].asString == "6950000000010" }
        // Choosing 饮料 sends category C01; the new product must also be shelved in B001 and appear
        // as a counted row.
        assertEquals("C01", created["category_id"].asString)
        assertTrue(created["id"].asString in stub.active.getValue("B001"))
        compose.waitForText("已盘 1 项")
        compose.onNodeWithText("燕麦牛奶 250ml").assertExists()
    }
}
