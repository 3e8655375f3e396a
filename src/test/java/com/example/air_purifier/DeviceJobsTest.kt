package com.example.air_purifier

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The device jobs as the user does them on a purifier added by its ID, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest : ScreenTestBase() {
    private val phone = "13800138000"
    private val id = "aabbccddee01"

    private fun awaitCloud(what: () -> Boolean) = compose.waitUntil(30_000, what)

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The node described [what] inside the card or row showing [name]. */
    private fun on(name: String, what: String) =
        compose.onNode(hasContentDescription(what) and hasParent(hasText(name, substring = true)))

    /** Signs in as the Me tab does, then adds the purifier "Hall purifier" as Home → Add device does. */
    private fun signInAndAddPurifier() {
        signInByPhone(phone)
        compose.onNodeWithText("Home").performClick()
        await("Shared purifier")
        // A control on the device shared view-only is refused.
        on("Shared purifier", "Power").performClick()
        await("You can only view this shared device")
        compose.onNodeWithText("Got it").performClick()
        check(cloud.deviceState("aabbccddee02")!!.optBoolean("on"))

        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText("AI air purifier").performClick()
        compose.onNodeWithText("Add online device").performClick()
        field("Device ID", "AA:BB:CC:DD:EE:01")
        compose.onNodeWithText("Next: name device").performClick()
        field("Device name", "Hall purifier")
        compose.onNodeWithText("Done").performClick()
        await("Hall purifier")
    }

    // One test: a second app in the same JVM waits for ever on the code request (AccountScreensTest).
    @Test fun viewOnlyRefusedThenPowerControlsAlarmAndHistory() {
        cloud.shareViewOnly("aabbccddee02", "Shared purifier", phone)
        signInAndAddPurifier()
        // Home: the card's power button, on then off, and the link badges in the top bar.
        await("Cloud: ")
        on("Hall purifier", "Power").performClick()
        awaitCloud { cloud.deviceState(id)!!.optBoolean("on") }
        on("Hall purifier", "Power").performClick()
        awaitCloud { !cloud.deviceState(id)!!.optBoolean("on") }
        on("Hall purifier", "Power").performClick()
        awaitCloud { cloud.deviceState(id)!!.optBoolean("on") }
        // Detail: the purifier level and the night light.
        compose.onNodeWithText("Hall purifier").performClick()
        await("AI fan speed")
        tap("Turbo")
        awaitCloud { cloud.deviceState(id)!!.optInt("level") == 4 }
        val nightLight = compose.onNode(isToggleable() and hasAnySibling(hasText("Night light")), useUnmergedTree = true)
        nightLight.performScrollTo().performClick()
        awaitCloud { cloud.deviceState(id)!!.optBoolean("nightLight") }
        await("Brightness")
        // A brightness set on the slider outlives switching the light off and on again.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress) and hasAnySibling(hasText("Brightness", substring = true)))
            .performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(65f) }
        awaitCloud { cloud.deviceState(id)!!.optInt("nightLightBrightness") == 65 }
        nightLight.performClick()
        awaitCloud { !cloud.deviceState(id)!!.optBoolean("nightLight") }
        nightLight.performClick()
        awaitCloud { cloud.deviceState(id)!!.optBoolean("nightLight") }
        check(cloud.deviceState(id)!!.optInt("nightLightBrightness") == 65)

        // A push from the device (the stand-in's socket) shows on screen.
        cloud.report(id, JSONObject().put("pm25", 37))
        await("37")

        // Alarms: add one, then remove it.
        tap("Add")
        await("Save")
        tap("Save")
        await("1 of 1 on")
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        await("0 of 0 on")

        // The 24 h history.
        compose.onNodeWithContentDescription("History").performClick()
        await("24h")
        compose.onNodeWithText("24h").performClick()
        await("Min")
        compose.onNodeWithContentDescription("Back").performClick()
        await("AI fan speed")
        compose.onNodeWithContentDescription("Back").performClick()
    }
}
