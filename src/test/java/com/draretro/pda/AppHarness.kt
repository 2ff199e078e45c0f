package com.draretro.pda

import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings
import com.draretro.pda.scan.ScanDiagnostics
import com.draretro.pda.scan.ScanInputHub
import com.draretro.pda.ui.CommonUnitState
import stubs.StubServer

/** Test helper: a stub back end and fresh Settings per test, MainActivity started. */
object AppHarness {
    lateinit var stub: StubServer

    /** A new stub back end; forgets what earlier tests left in the app's singletons and points the app at the stub. */
    fun fresh() {
        if (::stub.isInitialized) stub.stop()
        stub = StubServer().start()
        Settings::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        Settings.init(ApplicationProvider.getApplicationContext())
        Settings.serverUrl = stub.url
        ScanInputHub.resetDedupe(); ScanDiagnostics.clear(); CommonUnitState.clearAll()
        // FileProvider keeps the paths of the first test's app (its cache dir) in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Logs in through Api as the app does, so the next start opens the tabs. */
    fun loggedIn(account: String = "NY001", password: String = "123456") {
        val info = Api.login(account, password).first!!
        Settings.token = info.token; Settings.userName = info.userName; Settings.role = info.role
        Settings.branchId = info.branchId; Settings.branchName = info.branchName; Settings.merchantId = info.merchantId
    }

    private val started = ArrayList<ActivityScenario<MainActivity>>()

    fun start(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { started += it }

    /** A fresh app, logged in and started on its product tab. */
    fun ComposeTestRule.startLoggedIn(): ActivityScenario<MainActivity> {
        fresh(); loggedIn()
        return start().also { waitForText("扫码台") }
    }

    /** Ends the activities a test started, so nothing of theirs keeps running into the next test. */
    fun closeAll() { started.forEach { runCatching { it.close() } }; started.clear() }

    fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeout: Long = 10_000) {
        waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
    }

    fun SemanticsNodeInteractionsProvider.has(text: String) =
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The text field (PdaInput, NumField) whose label or placeholder is [text]. */
    fun SemanticsNodeInteractionsProvider.input(text: String, index: Int = 0) =
        onAllNodes(hasSetTextAction() and hasAnySibling(hasText(text)))[index]

    /** Plays the system's part: tells the app's compose view whether the soft keyboard shows (Robolectric sends it no insets). */
    fun keyboard(scenario: ActivityScenario<MainActivity>, visible: Boolean) = scenario.onActivity { a ->
        val insets = WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), visible)
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, if (visible) 600 else 0)).build()
        ViewCompat.dispatchApplyWindowInsets(a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0), insets)
    }
}
