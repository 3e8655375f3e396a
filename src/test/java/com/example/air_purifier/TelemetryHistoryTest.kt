package com.example.air_purifier

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** History of reported readings: the windows, a metric's focus, and a point picked on a radar's waveform. */
@RunWith(RobolectricTestRunner::class)
class TelemetryHistoryTest : ScreenTestBase() {
    private val phone = "13800138000"

    private fun await(vararg texts: String) = compose.waitUntil(30_000) {
        texts.all { compose.onAllNodes(hasText(it, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun report(id: String, vararg readings: String) = readings.forEach { cloud.report(id, JSONObject(it)) }

    @Test fun windowsFocusAndPickedPoint() {
        cloud.bind("aabbccddee01", "AIR_PURIFIER", "Hall purifier", phone)
        cloud.bind("aabbccddee03", "MMWAVE_VITAL", "Bed radar", phone)
        report("aabbccddee01", """{"pm25":35,"temperature":22.5}""", """{"pm25":12,"temperature":23.5}""")
        report("aabbccddee03", """{"heartRate":62}""", """{"heartRate":75}""", """{"heartRate":68}""")
        signInByPhone(phone)
        compose.onNodeWithText("Home").performClick()
        await("Hall purifier")

        // Purifier: History opens on PM2.5 over 24h; every window holds the readings.
        compose.onNodeWithText("Hall purifier").performClick()
        compose.onNodeWithContentDescription("History").performClick()
        await("Min", "12", "35")
        for (window in listOf("1h", "6h", "7d")) {
            compose.onNodeWithText(window).performClick()
            await("Max", "35")
        }
        // Focus on temperature: its own min and max.
        compose.onNodeWithText("Temperature").performClick()
        await("22.5", "23.5")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Back").performClick()

        // Radar: its heart rate opens the history; a tap on the plot opens it full screen, where a
        // tap in the middle picks the middle reading.
        compose.onNodeWithText("Bed radar").performClick()
        compose.onNodeWithText("Heart rate").performClick()
        await("62", "75")
        compose.onNode(hasClickAction() and hasAnySibling(hasText("Tap the waveform to view in landscape"))).performScrollTo().performClick()
        compose.onNode(isDialog()).performTouchInput { click(Offset(centerX, height * 0.6f)) }
        await("Selected: ", " · 75")
    }
}
