package com.example.air_purifier

import androidx.compose.ui.test.assertIsNotEnabled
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Me → Manage devices on a purifier added by its ID: rename, room, favourite, remove, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceManageTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val cloud = CloudStandIn()
    private val id = "aabbccddee01"

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stopCloud() = cloud.shutdown()

    private fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun field(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    @Test fun renameRoomFavouriteAndRemove() {
        compose.onNodeWithText("Me").performClick()
        tap("Sign in / Register")
        field("Phone number", "13800138000")
        compose.onNodeWithText("Get code").performClick()
        await("Fill in")
        compose.onNodeWithText("Fill in").performClick()
        compose.onNodeWithText("Sign in").performClick()
        await("Edit profile")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText("AI air purifier").performClick()
        compose.onNodeWithText("Add online device").performClick()
        field("Device ID", "AA:BB:CC:DD:EE:01")
        compose.onNodeWithText("Next: name device").performClick()
        field("Device name", "Hall purifier")
        compose.onNodeWithText("Done").performClick()
        await("My home")

        compose.onNodeWithText("Me").performClick()
        tap("Manage devices")
        // An empty name is refused: the message shows and Save stays off.
        compose.onNodeWithContentDescription("Edit").performClick()
        field("Device name", "")
        await("Enter a device name")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("Device name", "Bedroom purifier")
        tap("Bedroom")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(30_000) { cloud.deviceNameRoom(id) == ("Bedroom purifier" to "卧室") }
        // A room typed in, then the star.
        compose.onNodeWithContentDescription("Edit").performClick()
        field("Room", "Attic")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(30_000) { cloud.deviceNameRoom(id)?.second == "Attic" }
        compose.onNodeWithContentDescription("Favourite").performClick()
        compose.waitUntil(30_000) { cloud.isFavorite(id) }
        compose.onNodeWithContentDescription("Back").performClick()
        await("Favourite 1")
        compose.onNodeWithText("Home").performClick()
        await("Bedroom purifier")
        await("Attic  |")

        // Remove: confirmed, the device is released from the account.
        compose.onNodeWithText("Me").performClick()
        tap("Manage devices")
        compose.onNodeWithContentDescription("Remove").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(30_000) { id !in cloud.deviceIds() }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Home").performClick()
        await("No devices yet")
    }
}
