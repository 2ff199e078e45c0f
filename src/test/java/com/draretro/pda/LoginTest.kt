/*
 * Drives the login screen of MainActivity against the stub back end through the Compose test rule.
 * Before each test, AppHarness.fresh resets Settings and the app's singletons. The tests fill the
 * account and password fields by their labels, then check both what the screen shows and what
 * Settings holds afterward. Activities a test started are closed after it.
 */
package com.draretro.pda

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.draretro.pda.AppHarness.input
import com.draretro.pda.AppHarness.waitForText
import com.draretro.pda.core.Api
import com.draretro.pda.core.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() = AppHarness.fresh()

    /**
     * The fields are found by their label or placeholder text through AppHarness.input.
     */
    private fun logIn(account: String, password: String) {
        AppHarness.start()
        compose.input("门店账号").performTextInput(account)
        compose.input("密码").performTextInput(password)
        compose.onNodeWithText("登 录").performClick()
    }

    /**
     * The stub's NY002 account is a clerk of branch B002; verify returning null shows that the
     * stored token is accepted.
     */
    @Test fun loginStoresTheAccountAndOpensTheTabsWithTheStoreBar() {
        logIn("NY002", "654321")
        compose.waitForText("晨光便利 二号店")
        compose.onNodeWithText("店员小李").assertExists()
        compose.onNodeWithText("扫码台").assertExists()
        assertEquals("B002", Settings.branchId)
        assertEquals("clerk", Settings.role)
        assertEquals("M01", Settings.merchantId)
        assertEquals("NY002", Settings.lastLoginUser)
        assertNull(Api.verify())
    }

    /**
     * The error text comes from the server's reply, and no token is stored.
     */
    @Test fun aWrongPasswordShowsTheServersMessage() {
        logIn("NY001", "000000")
        compose.waitForText("账号或密码错误")
        assertEquals("", Settings.token)
        compose.onNodeWithText("登 录").assertExists()
    }

    @Test fun aBlankPasswordIsRefusedWithoutARequest() {
        Settings.serverUrl = "http://127.0.0.1:1"   // nothing listens: a request would fail with a network message
        // A password of spaces only counts as blank and is refused on the screen.
        logIn("NY001", "   ")
        compose.onNodeWithText("请填账号和密码").assertExists()
    }

    /**
     * Logout clears the session fields but keeps the server address and the last account, which
     * prefills the account field.
     */
    @Test fun logoutClearsTheLoginButKeepsServerAndAccount() {
        AppHarness.loggedIn()
        Settings.lastLoginUser = "NY001"
        AppHarness.start()
        compose.waitForText("晨光便利 一号店")
        compose.onNodeWithText("设置").performClick()
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("登 录")
        assertEquals("", Settings.token)
        assertEquals("", Settings.branchId)
        assertEquals("", Settings.branchName)
        assertEquals(AppHarness.stub.url, Settings.serverUrl)
        assertEquals("NY001", Settings.lastLoginUser)
        compose.onNodeWithText("NY001").assertExists()   // the account field keeps the last account
    }
}
