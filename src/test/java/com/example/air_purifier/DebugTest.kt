/*
 * Walks the password-locked debug screen from the Me tab: a wrong password, the mock-device switch
 * as seen from Home, a saved API base and traffic capture. A second CloudStandIn, other, is
 * started mid-test and saved as the API base. The code request must then reach it and not the
 * default cloud from ScreenTestBase. The helpers scroll before clicking, and unlock, openDebug and
 * back return the test to known screens between steps.
 */
package com.example.air_purifier

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import com.example.air_purifier.ui.debug.DebugUnlock
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Me → Debug info behind its password: mock devices, a saved API base, traffic capture, Copy all. */
@RunWith(RobolectricTestRunner::class)
class DebugTest : ScreenTestBase() {
    /**
     * Started only when the base is needed, and shut down after each test.
     */
    private val other = CloudStandIn()
    private val phone = "13800138000"

    @After fun stopOther() = other.shutdown()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Searches the unmerged tree, where the switch and its label are separate nodes, for a
     * toggleable node with a sibling holding the label.
     */
    private fun switchOf(label: String) = compose.onNode(
        isToggleable() and hasAnySibling(hasText(label)), useUnmergedTree = true,
    ).performScrollTo().performClick()

    private fun unlock(password: String = DebugUnlock.DEFAULT_PASSWORD) {
        field("Password", password)
        compose.onNodeWithText("OK").performClick()
    }

    private fun openDebug() {
        compose.onNodeWithText("Me").performClick()
        tap("Debug info")
        unlock()
    }

    /**
     * Presses back through the activity's dispatcher on the UI thread.
     */
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Leaves the debug screen and looks for a mock device ("模拟…") in the home list. */
    private fun homeShowsMock(): Boolean {
        back()
        compose.onNodeWithText("Home").performClick()
        // The first scrollable node is taken as the home list; a scroll that finds no match
        // throws, and runCatching turns that into false.
        return runCatching {
            compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("模拟", substring = true))
        }.isSuccess
    }

    @Test fun passwordMockDevicesApiBaseCaptureAndCopy() {
        compose.onNodeWithText("Me").performClick()
        tap("Debug info")
        // 0 is refused first, then the default password opens the screen.
        unlock("0")
        await("Wrong password")
        unlock()
        switchOf("Mock devices")
        assertTrue(homeShowsMock())
        openDebug()
        // The same switch turns mock devices off again, and the home list must then lack them.
        switchOf("Mock devices")
        assertFalse(homeShowsMock())

        // A saved API base takes the next request; capture lists it; Copy all puts the report on the clipboard.
        openDebug()
        val base = other.start()
        field("API base", base)
        tap("Save server settings")
        switchOf("Traffic capture")
        back()
        tap("Sign in / Register")
        field("Phone number", phone)
        tap("Get code")
        await("Fill in")
        assertNotNull(other.lastDevCode(phone))
        // The code request reached only other: the default cloud recorded no code for the phone.
        assertNull(cloud.lastDevCode(phone))
        back()
        openDebug()
        // With capture on, the path of the challenge request shows on the debug screen.
        await("auth/phone/challenges")
        tap("Copy all")
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The report carries the API base in the form normalizeBase gives it, which may differ
        // from the raw string typed in.
        assertTrue(clip, clip.contains("API: ${AuraEndpoints.normalizeBase(base)}") && clip.contains("auth/phone/challenges"))
    }
}
