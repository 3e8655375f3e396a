/*
 * Submits feedback text from Me → Help & feedback and waits for it to appear under My feedback,
 * then goes back and opens About until its Version text shows.
 */
package com.example.air_purifier

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback sent from help & feedback shows in the history; About opens from Me. */
@RunWith(RobolectricTestRunner::class)
class HelpFeedbackTest : ScreenTestBase() {
    @Test fun submitFeedbackSeeItInHistoryThenAbout() {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Help & feedback").performScrollTo().performClick()
        compose.onNodeWithText("Submit feedback").performClick()
        // Matches the editable node labelled Description, so a plain text node with the same label
        // is not picked.
        compose.onNode(hasText("Description") and hasSetTextAction()).performTextReplacement("The fan rattles at level 3")
        compose.onNodeWithText("Submit").performClick()
        await("My feedback")
        await("The fan rattles at level 3")
        // Goes back one screen; About is then found by scrolling.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("About").performScrollTo().performClick()
        await("Version")
    }
}
