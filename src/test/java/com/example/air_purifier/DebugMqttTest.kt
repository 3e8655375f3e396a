/*
 * Checks the debug screen's MQTT and OTA section after sign-in, with an OtaStandIn server running
 * beside the cloud server from ScreenTestBase. The test signs in and starts the cloud connection
 * off the UI thread, then waits for the MQTT status. It then opens Me → Debug info with the
 * default password and checks the OTA URL, the MQTT clientId and the text placed on the clipboard
 * by Copy all.
 */
package com.example.air_purifier

import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.air_purifier.ota.OtaStandIn
import com.example.air_purifier.ui.debug.DebugUnlock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The debug screen's MQTT / OTA group after the app got its MQTT login from the OTA stand-in. */
@RunWith(RobolectricTestRunner::class)
class DebugMqttTest : ScreenTestBase() {
    private val ota = OtaStandIn()
    private val app get() = compose.activity.application as AirPurifierApp

    @Before fun startOta() {
        // Started before each test and shut down after it.
        ota.start()
    }

    @After fun stopOta() {
        ota.shutdown()
    }

    @Test fun groupShowsMqttOtaAndLocalAndIsCopied() {
        runBlocking {
            val challenge = app.accounts.requestPhoneOtp("13800138000").getOrThrow()
            app.accounts.verifyPhoneOtp("13800138000", challenge.challengeId, cloud.lastDevCode("13800138000")!!)
            app.ensureCloudConnected()
        }
        // The connected status must show before navigating, so the link is up when the debug
        // screen reads it.
        await("MQTT: Connected")
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Debug info").performScrollTo().performClick()
        field("Password", DebugUnlock.DEFAULT_PASSWORD)
        compose.onNodeWithText("OK").performClick()
        await("MQTT: Connected")
        await("URL：${System.getProperty("ota.url")}")
        // The client ID shown must equal the one the app's MQTT client holds.
        await("clientId：${app.mqtt.clientId}")
        compose.onNodeWithText("Copy all").performScrollTo().performClick()
        val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copied text must contain the two marked strings and the URL line built from the
        // ota.url property.
        assertTrue(clip, clip.contains("状态：已连接") && clip.contains("【本机】") && clip.contains("URL：${System.getProperty("ota.url")}"))
    }
}
