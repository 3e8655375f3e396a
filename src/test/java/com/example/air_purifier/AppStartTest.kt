/*
 * Checks that the app starts on the home tab with AirPurifierApp as its Application, and that the
 * bottom tabs switch with no sign-in.
 */
package com.example.air_purifier

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeAndSwitchesTabs() {
        assertTrue(compose.activity.application is AirPurifierApp)
        compose.onNodeWithText("My home").assertExists()
        compose.onAllNodesWithText("Scenes")[0].assertExists()
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Not signed in").assertExists()
        compose.onNodeWithText("Scenes").performClick()
        compose.onNodeWithText("Control several devices with one tap").assertExists()
        // "Home" text alone may match other nodes, so the Tab role picks the bottom-bar tab.
        compose.onNode(hasText("Home") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.onNodeWithText("My home").assertExists()
    }
}
