/*
 * Feeds texts to PhoneCamera, shadowed by ShadowPhoneCamera, and checks how Add device → Scan
 * product QR code treats them. A JSON text with no device ID and a URL whose data holds a
 * malformed escape are both refused. A purifier JSON with a did fills in the device, which is then
 * named and bound until the server lists its ID.
 */
package com.example.air_purifier

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.air_purifier.devices.PhoneCamera
import com.example.air_purifier.devices.ShadowPhoneCamera
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Add device → Scan product QR code, with the camera stand-in before a QR code: a label adds its purifier, other text is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneCamera::class])
class QrScanTest : ScreenTestBase() {
    /**
     * Started with the application before each test and stopped after it.
     */
    private val camera = PhoneCamera()

    @Before fun startCamera() = camera.start(compose.activity.application)

    @After fun stopCamera() = camera.stop()

    @Test fun labelAddsPurifierOtherQrRefused() {
        signInByPhone("13800138000")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        // Set before the scan screen opens; this text has no did.
        camera.show("""{"ssid":"HomeWiFi","mod":0}""")
        compose.onNodeWithText("Scan product QR code").performClick()
        await("Not a valid product QR code")
        // A code whose data= holds a malformed escape is refused as well.
        camera.show("https://qr.example/add?data=%7B%zz")
        compose.onNodeWithText("Scan again").performClick()
        await("Not a valid product QR code")
        // A purifier label whose did value is the ID the server must list after Done.
        camera.show("""{"type":"purifier","did":"a4cf12b40e01","ssid":"airClean-0E01","mod":0}""")
        compose.onNodeWithText("Scan again").performClick()
        await("Device info filled in from the scan")
        compose.onNodeWithText("Next: name device").performClick()
        field("Device name", "Hall purifier")
        compose.onNodeWithText("Done").performClick()
        // Waits up to 30 s for the bind to reach the server.
        compose.waitUntil(30_000) { "a4cf12b40e01" in cloud.deviceIds() }
        await("Hall purifier")
    }
}
