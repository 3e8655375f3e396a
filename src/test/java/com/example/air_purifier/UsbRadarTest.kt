package com.example.air_purifier

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.air_purifier.devices.ShadowRadarUsbConnection
import com.example.air_purifier.devices.UsbRadar
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A fall radar on the phone's USB port: added through the USB step, its frames read onto its page, through Cloud and back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowRadarUsbConnection::class])
class UsbRadarTest : ScreenTestBase() {
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun addByUsbAndRead() {
        val radar = UsbRadar().apply { attach(compose.activity.application) }
        radar.send(JSONObject("""{"device.power":true,"presence":true,"distanceCm":180}"""))
        signInByPhone("13800138000")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        tap("Fall detection radar")
        tap("USB")
        tap(radar.deviceName)
        tap("Next: name device")
        field("Device name", "Hall radar")
        tap("Done")
        tap("Hall radar")
        await("Receiving data from mmWave Radar")
        await("180")
        // Cloud stops the reader; USB opens the port again and the next frame shows.
        tap("Cloud")
        radar.send(JSONObject("""{"distanceCm":250}"""))
        tap("USB")
        await("250")
    }
}
