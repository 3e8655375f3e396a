package com.example.air_purifier

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Scenes tab signed in: create, run, edit and delete a scene for the account's purifier. */
@RunWith(RobolectricTestRunner::class)
class SceneJobsTest : ScreenTestBase() {
    private val id = "aabbccddee01"

    private fun awaitPower(on: Boolean) = compose.waitUntil(30_000) { cloud.deviceState(id)!!.optBoolean("on") == on }

    /** Scrolls the open list to [text], then clicks it (clear of the voice button at the bottom). */
    private fun tap(text: String, scrollTo: String = text) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(scrollTo))
        compose.onNodeWithText(text).performClick()
    }

    /** Long press on the scene's card → Edit, once its "started" note has gone. */
    private fun edit() {
        compose.mainClock.advanceTimeBy(10_000)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Evening"))
        compose.onNodeWithText("Evening").performTouchInput { longClick() }
        compose.onNodeWithText("Edit").performClick()
    }

    @Test fun createRunEditDeleteOnCloudDevice() {
        cloud.bind(id, "AIR_PURIFIER", "Hall purifier", "13800138000")
        signInByPhone("13800138000")

        // Create: the editor offers the account's purifier, not the guest's demo devices.
        compose.onNodeWithText("Scenes").performClick()
        compose.onNodeWithContentDescription("Add scene").performClick()
        await("Hall purifier")
        check(compose.onAllNodes(hasText("客厅AI净化器")).fetchSemanticsNodes().isEmpty())
        compose.onNode(hasText("Scene name") and hasSetTextAction()).performTextReplacement("Evening")
        tap("On", scrollTo = "Save")
        tap("Save")
        // Run: the purifier goes on at the cloud and the note shows; the card sums up its step.
        tap("Evening")
        await("Hall purifier开")
        await("\"Evening\" started")
        awaitPower(true)
        // Edit: the step becomes Off.
        edit()
        tap("Off", scrollTo = "Save")
        tap("Save")
        tap("Evening")
        await("Hall purifier关")
        awaitPower(false)
        // Delete, confirmed.
        edit()
        compose.onNodeWithText("Delete").performClick()
        await("Delete this scene?")
        compose.onAllNodes(hasText("Delete"))[1].performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Movie"))
        check(compose.onAllNodes(hasText("Evening")).fetchSemanticsNodes().isEmpty())
    }
}
