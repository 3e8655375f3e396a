/*
 * Adds a device through the UI in three ways, by device ID, by one-tap setup and by AP setup, each
 * then named and checked in cloud.deviceIds(). Before each test the app is pointed at the cloud's
 * base URL through shared preferences. It is also pointed at EspTouchDevice and SoftApDevice
 * through system properties, and PhoneWifi is started. All three are stopped after each test,
 * while the cloud lives for the whole class. signInAndAdd signs in only when needed and opens the
 * chosen type and mode. nameAndFinish names the device and waits until the home list shows it.
 */
package com.example.air_purifier

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.devices.EspTouchDevice
import com.example.air_purifier.devices.PhoneWifi
import com.example.air_purifier.devices.ShadowPhoneNetwork
import com.example.air_purifier.devices.SoftApDevice
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Adding a device as the user does it: by device ID, by SmartConfig and by SoftAP, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPhoneNetwork::class])
class AddDeviceTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    // One cloud for the class: the app's session outlives a test in this JVM.
    companion object {
        // The cloud is shared across tests. Its lazy start runs once, on first use of cloudBase,
        // and the @AfterClass hook shuts it down.
        private val cloud = CloudStandIn()
        private val cloudBase by lazy { cloud.start() }
        @JvmStatic @AfterClass fun stopCloud() = cloud.shutdown()
    }
    private val espDevice = EspTouchDevice()
    private val apDevice = SoftApDevice()
    private val wifi = PhoneWifi()

    /**
     * commit writes the API base synchronously, so the value is stored by the time this method
     * returns.
     */
    @Before fun pointAppAtStandIns() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloudBase).commit()
        // Each start() result is published under a system property key, esptouch.target and
        // softap.host.
        System.setProperty("esptouch.target", espDevice.start())
        System.setProperty("softap.host", apDevice.start())
        wifi.start(compose.activity.application)
    }

    @After fun stopStandIns() {
        wifi.stop(); espDevice.shutdown(); apDevice.shutdown()
    }

    /**
     * The match needs both the label text and a text-input action, which excludes plain labels.
     * performTextReplacement overwrites any existing content.
     */
    private fun field(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /**
     * Matches by substring on the unmerged tree, so text inside merged nodes is found. It fails
     * after 30 seconds without a match.
     */
    private fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Sign-in is skipped when the "Sign in / Register" button is absent, since the session can
     * already exist from an earlier test.
     */
    private fun signInAndAdd(type: String, mode: String) {
        compose.onNodeWithText("Me").performClick()
        if (compose.onAllNodes(hasText("Sign in / Register")).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNodeWithText("Sign in / Register").performClick()
            field("Phone number", "13800138000")
            compose.onNodeWithText("Get code").performClick()
            await("Fill in")
            field("Verification code", cloud.lastDevCode("13800138000")!!)
            compose.onNodeWithText("Sign in").performClick()
        }
        await("Edit profile")
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText(type).performClick()
        compose.onNodeWithText(mode).performScrollTo().performClick()
    }

    /**
     * It first waits for the naming form to close, then for the home list to scroll to the new
     * name.
     */
    private fun nameAndFinish(name: String) {
        compose.onNodeWithText("Next: name device").performScrollTo().performClick()
        field("Device name", name)
        compose.onNodeWithText("Done").performScrollTo().performClick()
        // Back on the home tab, which lists the device (below the fold when it is not the first).
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Device name")).fetchSemanticsNodes().isEmpty() }
        // performScrollToNode throws while no item has the name yet. runCatching turns that into a
        // false result, so waitUntil keeps retrying.
        compose.waitUntil(30_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name)) }.isSuccess }
    }

    @Test fun byDeviceIdInvalidThenValid() {
        signInAndAdd("AI air purifier", "Add online device")
        // An ID containing a space is entered first to reach the invalid-ID message. It is then
        // replaced with a 12-character ID.
        field("Device ID", "12 34")
        compose.onNodeWithText("Next: name device").performScrollTo().performClick()
        await("设备标识无效")
        field("Device ID", "a4cf12b40001")
        nameAndFinish("Hall purifier")
        compose.waitUntil(30_000) { "a4cf12b40001" in cloud.deviceIds() }
    }

    @Test fun smartConfigRadar() {
        signInAndAdd("Fall detection radar", "One-tap setup")
        field("Wi-Fi password", "home-secret")
        compose.onNodeWithText("Start setup").performScrollTo().performClick()
        await("Setup complete")
        // Checks the SSID and password that reached the device as a pair.
        assertEquals("HomeWiFi" to "home-secret", espDevice.ssid to espDevice.password)
        nameAndFinish("Bath radar")
        // For this flow, the ID that must reach the cloud is the device's bssid.
        compose.waitUntil(30_000) { espDevice.bssid in cloud.deviceIds() }
    }

    @Test fun softApPurifier() {
        signInAndAdd("AI air purifier", "AP setup")
        field("Wi-Fi password", "home-secret")
        compose.onNodeWithText("Start setup").performScrollTo().performClick()
        await("Setup complete")
        assertEquals("HomeWiFi" to "home-secret", apDevice.ssid to apDevice.password)
        nameAndFinish("Study purifier")
        compose.waitUntil(30_000) { apDevice.deviceId in cloud.deviceIds() }
    }
}
