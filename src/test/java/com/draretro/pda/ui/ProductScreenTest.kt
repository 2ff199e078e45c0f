/*
 * Exercises the product tab through its visible controls against the harness's stub back end. Each
 * test then checks both the screen text and what the stub recorded: products, shelf contents,
 * acceptances, stock and uploads. Most tests begin with lookup, which types a barcode, presses the
 * query button and waits for the source label. Actions go through click, which scrolls to the node
 * first. Picture tests answer the activity's camera and gallery requests through Robolectric's
 * activity shadow.
 */
package com.draretro.pda.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.draretro.pda.AppHarness
import com.draretro.pda.AppHarness.has
import com.draretro.pda.AppHarness.input
import com.draretro.pda.AppHarness.startLoggedIn
import com.draretro.pda.AppHarness.waitForText
import com.draretro.pda.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The product tab's jobs (J3 to J10), driven from the screen against the stub back end. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * A getter, so every use reads the harness's current stub.
     */
    private val stub get() = AppHarness.stub

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() {
        scenario = compose.startLoggedIn()
    }

    private fun lookup(code: String) {
        compose.input("条码").performTextReplacement(code)
        compose.onNodeWithText("查询").performClick()
        // Waiting on the source label rather than on a card title lets this helper serve both
        // library products and unknown barcodes.
        compose.waitForText("来源:")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun lookupShowsTheCardAndPrefillsTheForm() {
        // With the field empty, the query shows the prompt instead of looking anything up.
        compose.onNodeWithText("查询").performClick()
        compose.onNodeWithText("请输入条码").assertExists()
        lookup("6901234567892")
        compose.onNodeWithText("商品信息（在库）").assertExists()
        compose.onNodeWithText("来源:local").assertExists()
        compose.onNodeWithText("已在库").assertExists()
        compose.input("零售价").assertTextContains("2.00")
        assertEquals(2, compose.onAllNodesWithText("矿泉水 550ml").fetchSemanticsNodes().size)   // card + name field
        compose.onNodeWithText("清泉").assertExists()                        // brand field
        compose.waitForText("饮料")                                         // category name from the list
    }

    @Test fun saveEditsTheLibraryProductAndRefusesABlankName() {
        lookup("6901234567892")
        compose.input("零售价").performTextReplacement("2.5")
        compose.input("规格").performTextReplacement("600ml")
        click("💾 保存改价")
        compose.waitForText("✓ 已保存")
        // The stub keeps the edited price as the number 2.5 and the spec as text.
        assertEquals(2.5, stub.products.getValue("P001")["price"].asDouble, 0.0)
        assertEquals("600ml", stub.products.getValue("P001")["spec"].asString)
        // A name of a single space is refused just like an empty one.
        compose.input("名称").performTextReplacement(" ")
        click("💾 保存改价")
        compose.onNodeWithText("商品名称不能为空").assertExists()
    }

    @Test fun shelveAddsTheCountToTheInboundListAndUnshelveTakesItOff() {
        lookup("6930000000014")                      // P003, not on the shelf of B001; the lookup lists 1
        compose.input("入库").performTextInput("3")
        click("✅ 上架 + 入库")
        compose.waitForText("已累加入库 3")
        assertTrue("P003" in stub.active.getValue("B001"))
        // One line holding 4 pieces: the 1 listed by the lookup plus the 3 typed.
        compose.onNodeWithText("1 项 / 共 4 件").assertExists()
        click("🚫 取消上架")
        // Polled on the stub, because the unshelve request finishes after the click returns.
        compose.waitUntil(10_000) { "P003" !in stub.active.getValue("B001") }
    }

    @Test fun createsAProductThatIsNotInTheLibrary() {
        lookup("6950000000010")
        compose.onNodeWithText("识别结果（待建档）").assertExists()
        // The name field is prefilled even though the barcode is not in the library.
        compose.input("名称").assertTextContains("燕麦牛奶 250ml")
        compose.input("零售价").performTextReplacement("4.8")
        compose.input("入库").performTextInput("2")
        click("➕ 建档并上架 + 入库")
        compose.waitForText("商品信息（在库）")
        // single fails if the stub holds no product, or more than one, with this barcode.
        val created = stub.products.values.single { it["barcode"].asString == "6950000000010" }
        assertEquals(4.8, created["price"].asDouble, 0.0)
        assertTrue(created["id"].asString in stub.active.getValue("B001"))
        compose.waitForText("1 项 / 共 3 件")            // the count, then 1 from the lookup that follows
    }

    @Test fun inboundListIsEditedAndSubmitted() {
        lookup("6901234567892")
        click("展开")
        // The line listed by the lookup has its quantity replaced with 5 before submitting.
        compose.input("数量").performTextReplacement("5")
        compose.input("供应商").performTextInput("鲜达")
        click("📦 验收入库")
        compose.waitForText("✓ 验收完成：单号 IN0001")
        val doc = stub.acceptances.single()
        assertEquals("鲜达", doc["supplier_name"].asString)
        assertEquals(5.0, doc.getAsJsonArray("items")[0].asJsonObject["quantity"].asDouble, 0.0)
        // P001's stock on B001 is expected to read 35 once the five are accepted.
        assertEquals(35.0, stub.stock.getValue("B001").getValue("P001"), 0.0)
        // After a successful submit, the pending-inbound section leaves the screen.
        assertFalse(compose.has("本次待入库"))
    }

    @Test fun anEmptyInboundListIsRefused() {
        lookup("6901234567892")
        click("展开")
        // Deleting the only line, the one the lookup listed, leaves the list empty, so the submit
        // is refused and the stub records nothing.
        click("删除")
        click("📦 验收入库")
        compose.waitForText("还没有入库商品")
        assertTrue(stub.acceptances.isEmpty())
    }

    @Test fun aPhotoOrAPickedPictureIsUploadedIntoTheForm() {
        lookup("6901234567892")
        click("📷 拍照")
        // result runs the lambda inside onActivity and hands its value back, here the camera
        // request the click started.
        val shot = scenario.result { shadowOf(it).nextStartedActivityForResult }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The photo file is written before the OK result is delivered, because the empty result
        // intent carries no picture.
        writeJpeg(File(ApplicationProviderDir.cache(scenario), "pda_camera.jpg"))
        scenario.onActivity { shadowOf(it).receiveResult(shot.intent, Activity.RESULT_OK, Intent()) }
        compose.waitForText("✓ 图片已上传")
        assertEquals(1, stub.uploads.size)
        // The form shows the upload's URL, built from the stub's address, "/uploads/" and the one
        // stored key.
        compose.onNodeWithText(stub.url + "/uploads/" + stub.uploads.keys.single()).assertExists()

        click("🖼 相册")
        val pick = scenario.result { shadowOf(it).nextStartedActivityForResult }
        val picture = File(ApplicationProviderDir.cache(scenario), "picked.jpg").also(::writeJpeg)
        // Unlike the camera answer, the gallery answer carries the picture as a file URI in the
        // intent's data.
        scenario.onActivity { shadowOf(it).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture))) }
        compose.waitUntil(10_000) { stub.uploads.size == 2 }
    }

    @Test fun categoryIsFilteredPickedAndCleared() {
        lookup("6901234567892")
        compose.waitForText("饮料")
        click("饮料")
        compose.onNodeWithText("选择分类").assertExists()
        // The filter label counts the 4 categories; typing "零" keeps only the names that match.
        compose.input("输入关键字过滤（4 个分类）").performTextInput("零")
        compose.onNodeWithText("零食").assertExists()
        assertFalse(compose.has("日用品"))
        compose.onNodeWithText("零食").performClick()
        compose.onNodeWithText("零食").assertExists()
        click("清除")
        // Clearing puts the field back to its empty-choice placeholder.
        compose.onNodeWithText("点击选择（可留空）").assertExists()
    }

    private fun writeJpeg(f: File) {
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}

/**
 * Copies a value out of the onActivity callback; the !! throws if f gives null.
 */
private fun <T> ActivityScenario<MainActivity>.result(f: (MainActivity) -> T): T {
    var r: T? = null
    onActivity { r = f(it) }
    return r!!
}

private object ApplicationProviderDir {
    /**
     * Reads the cache dir from the live activity through result.
     */
    fun cache(s: ActivityScenario<MainActivity>): File = s.result { it.cacheDir }
}
