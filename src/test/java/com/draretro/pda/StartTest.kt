/*
 * Checks which screen MainActivity opens on: the login screen when no session is stored, and the
 * tabs with the store bar when AppHarness.loggedIn has stored one before the start.
 */
package com.draretro.pda

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.draretro.pda.AppHarness.waitForText
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() = AppHarness.closeAll()

    @Before fun setUp() = AppHarness.fresh()

    @Test fun startsOnTheLoginScreen() {
        AppHarness.start()
        compose.onNodeWithText("登 录").assertExists()
        compose.onNodeWithText("🏪 晨光便利 手持机").assertExists()
    }

    @Test fun storedLoginOpensTheTabsWithTheStoreBar() {
        // The session is stored before start, so the activity finds it when it launches.
        AppHarness.loggedIn()
        AppHarness.start()
        compose.waitForText("晨光便利 一号店")
        compose.onNodeWithText("店长小王").assertExists()
        compose.onNodeWithText("扫码台").assertExists()
    }
}
