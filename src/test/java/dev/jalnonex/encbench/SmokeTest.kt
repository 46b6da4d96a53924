package dev.jalnonex.encbench

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun tabs() {
        rule.onNodeWithText("Grid test").assertExists()
        rule.onAllNodesWithText("Results")[0].performClick()
        rule.onNodeWithText("Refresh").assertExists()
        rule.onAllNodesWithText("Tools")[0].performClick()
        rule.onNodeWithText("Load list").assertExists()
        rule.waitUntil(10000) { rule.activity.let { true } }
    }
}
