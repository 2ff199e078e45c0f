package com.draretro.pda

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.draretro.pda.AppHarness.input
import com.draretro.pda.core.Settings
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric (its host here) against the back end at
 * -Dpda.server (default http://127.0.0.1:8080, the stub back end's default). With -Dpda.user and
 * -Dpda.password it logs in through the login screen; -Dpda.tab=商品|盘点|设置 opens a tab. It
 * writes a screenshot to -Dpda.shot (default target/screenshot.png) and prints the texts shown.
 * Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        Settings.init(ApplicationProvider.getApplicationContext())
        Settings.serverUrl = System.getProperty("pda.server") ?: "http://127.0.0.1:8080"
        val scenario = AppHarness.start()
        val user = System.getProperty("pda.user")
        if (user != null) {
            compose.input("门店账号").performTextInput(user)
            compose.input("密码").performTextInput(System.getProperty("pda.password") ?: "")
            compose.onNodeWithText("登 录").performClick()
            compose.waitUntil(10_000) { Settings.token.isNotBlank() || !compose.onAllNodesWithText("登录中…").fetchSemanticsNodes().isNotEmpty() }
        }
        System.getProperty("pda.tab")?.let { compose.onAllNodesWithText(it)[0].performClick() }
        compose.waitForIdle()
        Thread.sleep(1500); compose.waitForIdle()
        val shot = File(System.getProperty("pda.shot") ?: "target/screenshot.png").absoluteFile
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            shot.parentFile?.mkdirs(); shot.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("screenshot: $shot")
        println("texts shown:")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotEmpty()) println("  [${it.text}]") }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
