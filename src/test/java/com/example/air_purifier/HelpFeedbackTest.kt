package com.example.air_purifier

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback sent from help & feedback shows in the history; About opens from Me. */
@RunWith(RobolectricTestRunner::class)
class HelpFeedbackTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val cloud = CloudStandIn()

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stopCloud() = cloud.shutdown()

    private fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun submitFeedbackSeeItInHistoryThenAbout() {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Help & feedback").performScrollTo().performClick()
        compose.onNodeWithText("Submit feedback").performClick()
        compose.onNode(hasText("Description") and hasSetTextAction()).performTextReplacement("The fan rattles at level 3")
        compose.onNodeWithText("Submit").performClick()
        await("My feedback")
        await("The fan rattles at level 3")
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("About").performScrollTo().performClick()
        await("Version")
    }
}
