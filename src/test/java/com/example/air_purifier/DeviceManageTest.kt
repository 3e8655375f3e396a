/*
 * Drives Manage devices on a purifier bound through addPurifierById, checking each edit against
 * the record at the CloudStandIn server from ScreenTestBase: the name, a room chip, a typed room,
 * the favourite flag and removal. Each change is awaited for up to 30 s with waitUntil on that
 * server record. The Home screen is then checked for the same values.
 */
package com.example.air_purifier

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Me → Manage devices on a purifier added by its ID: rename, room, favourite, remove, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceManageTest : ScreenTestBase() {
    /**
     * The lowercased, colon-free form of the ID entered below, which is the key the server uses.
     */
    private val id = "aabbccddee01"

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun renameRoomFavouriteAndRemove() {
        signInByPhone("13800138000")
        addPurifierById("AA:BB:CC:DD:EE:01", "Hall purifier")
        await("My home")

        compose.onNodeWithText("Me").performClick()
        tap("Manage devices")
        // An empty name is refused: the message shows and Save stays off.
        compose.onNodeWithContentDescription("Edit").performClick()
        field("Device name", "")
        await("Enter a device name")
        // Save stays disabled while the name is empty.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("Device name", "Bedroom purifier")
        tap("Bedroom")
        compose.onNodeWithText("Save").performClick()
        // The Bedroom chip is stored at the server as the room string compared here, not as the
        // chip's English label.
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
        // On the home card, the typed room is followed by two spaces and a bar.
        await("Attic  |")

        // Remove: confirmed, the device is released from the account.
        compose.onNodeWithText("Me").performClick()
        tap("Manage devices")
        compose.onNodeWithContentDescription("Remove").performClick()
        // The content-description button opens the confirm dialog, and the Remove text button
        // confirms it.
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(30_000) { id !in cloud.deviceIds() }
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Home").performClick()
        await("No devices yet")
    }
}
