package com.example.air_purifier

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Factory reset (cancel, confirm) and removing a device whose release asks to sign in again, from the device page. */
@RunWith(RobolectricTestRunner::class)
class ReleaseResetTest : ScreenTestBase() {
    private val phone = "13800138000"

    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /** Signs in again on the screen the app opened: the floating voice button may lie over Sign in on this small screen. */
    private fun signInAgain() {
        field("Phone number", phone)
        tap("Get code")
        await("Code sent to")
        tap("Fill in")
        compose.onNodeWithText("Sign in").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun addPurifier(id: String, name: String) {
        addPurifierById(id, name)
        compose.waitUntil(30_000) { id in cloud.deviceIds() }
        await("Cloud: Connected")
    }

    @Test fun factoryResetCancelThenConfirmThenReleaseAfterSigningInAgain() {
        signInByPhone(phone)
        addPurifier("aabbccddee01", "Hall purifier")
        addPurifier("aabbccddee03", "Bed purifier")
        compose.onNode(hasContentDescription("Power") and hasParent(hasText("Hall purifier", substring = true))).performClick()
        compose.waitUntil(30_000) { cloud.deviceState("aabbccddee01")!!.optBoolean("on") }

        // Factory reset: Cancel sends nothing, the confirmation resets and releases the device.
        tap("Hall purifier")
        await("AI fan speed")
        tap("Factory reset")
        tap("Cancel")
        compose.waitForIdle()
        assertTrue(cloud.deviceState("aabbccddee01")!!.optBoolean("on"))
        tap("Factory reset")
        compose.onAllNodes(hasText("Factory reset")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        compose.waitUntil(30_000) { "aabbccddee01" !in cloud.deviceIds() }

        // Remove, with a sign-in too old for a release: the app asks to verify again, then releases.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Bed purifier")).fetchSemanticsNodes().isNotEmpty() }
        tap("Bed purifier")
        await("AI fan speed")
        cloud.age(700)
        compose.onNodeWithContentDescription("Remove device").performClick()
        tap("Remove")
        await("please verify your sign-in again")
        compose.waitUntil(70_000) { compose.onAllNodes(hasText("Get code")).fetchSemanticsNodes().isNotEmpty() } // the resend wait
        signInAgain()
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); "aabbccddee03" !in cloud.deviceIds() }
        await("Device not found")
    }
}
