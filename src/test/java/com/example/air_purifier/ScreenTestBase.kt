package com.example.air_purifier

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.Before
import org.junit.Rule

/**
 * What the screen tests share: the app as MainActivity starts it, pointed at a cloud stand-in
 * through cloud_api_base (the setting the debug screen writes), and the user's common steps.
 */
abstract class ScreenTestBase {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    protected val cloud = CloudStandIn()

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stopCloud() = cloud.shutdown()

    protected fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    protected fun field(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /** Me → Sign in / Register with [phone] and the code the cloud stand-in sends, up to the profile. */
    protected fun signInByPhone(phone: String) {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Sign in / Register").performScrollTo().performClick()
        field("Phone number", phone)
        compose.onNodeWithText("Get code").performClick()
        await("Code sent")
        compose.onNodeWithText("Fill in").performClick()
        compose.onNodeWithText("Sign in").performClick()
        await("Edit profile")
    }

    /** Home → Add device → AI air purifier → Add online device, by [deviceId], named [name]. */
    protected fun addPurifierById(deviceId: String, name: String) {
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText("AI air purifier").performClick()
        compose.onNodeWithText("Add online device").performClick()
        field("Device ID", deviceId)
        compose.onNodeWithText("Next: name device").performClick()
        field("Device name", name)
        compose.onNodeWithText("Done").performClick()
    }
}
