package com.example.air_purifier

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.example.air_purifier.data.SettingsRepository
import com.example.air_purifier.mqtt.DeviceControlMqtt
import com.example.air_purifier.mqtt.MqttConnectionState
import com.example.air_purifier.ota.OtaStandIn
import com.example.air_purifier.phone.Phone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.sin

/** The voice assistant against the cloud stand-in, and the MQTT link against the OTA stand-in's real broker. */
@RunWith(RobolectricTestRunner::class)
class VoiceMqttTest : ScreenTestBase() {
    private val ota = OtaStandIn()
    /**
     * The cast fails unless the activity runs under AirPurifierApp, whose accounts, mqtt and
     * history the tests drive directly.
     */
    private val app get() = compose.activity.application as AirPurifierApp
    private val phone = "13800138000"

    @Before fun startOta() {
        ota.start()
    }

    @After fun stopOta() {
        ota.shutdown()
    }

    /**
     * Compares "is Connected" with up, so awaitMqtt(false) is satisfied by any state other than
     * Connected.
     */
    private fun awaitMqtt(up: Boolean) = compose.waitUntil(30_000) { (app.mqtt.state.value is MqttConnectionState.Connected) == up }

    /** Signs in as the account screen does, then starts the session as MainActivity does. */
    private fun signIn() = runBlocking {
        // getOrThrow makes a failed code request fail the test here, before any code is looked up.
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        // Runs only after the tokens are in place, as MainActivity does once signed in.
        app.ensureCloudConnected()
    }

    @Test fun askByVoiceSeesTranscriptAnswerThenHistory() {
        signIn()
        // Half a second of silence, a second of a 440 Hz tone as the spoken question, then silence.
        val pcm = ByteArray(48_000)
        for (n in 8_000 until 24_000) {
            // Sample n of a 440 Hz sine at 16 kHz, with amplitude 6 000 out of the 16-bit range of
            // ±32 767.
            val v = (6_000 * sin(2 * Math.PI * 440 * n / 16_000)).toInt()
            // Little-endian PCM16, with the low byte first and then the high byte from v shr 8.
            pcm[2 * n] = v.toByte(); pcm[2 * n + 1] = (v shr 8).toByte()
        }
        Phone.feedMicrophone(app, pcm)
        compose.onAllNodes(hasContentDescription("Start conversation"))[0].performClick()
        await("Heard: [")
        val answer = compose.onAllNodes(hasText("Heard: [", substring = true), useUnmergedTree = true)
            .fetchSemanticsNodes()[0].config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text
        val transcript = answer.removePrefix("Heard: ")
        // Expects the "[N bytes of audio, M ms of 16 kHz PCM16]" form. The transcript is passed as
        // the failure message so that a mismatch shows what was heard.
        assertTrue(transcript, transcript.matches(Regex("\\[\\d+ bytes of audio, \\d+ ms of 16 kHz PCM16]")))
        await(transcript)
        // Invokes the click action directly instead of a touch, so it works even if another
        // element lies over the button.
        compose.onNode(hasContentDescription("Close sheet")).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(30_000) { compose.onAllNodes(hasContentDescription("Close sheet")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.onNodeWithText("Control devices by voice").performScrollTo().performClick()
        await("Aurora AI助理")
        // Two nodes carry the transcript, which matches the user and assistant roles asserted on
        // the next line.
        assertEquals(2, compose.onAllNodes(hasText(transcript, substring = true), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertEquals(listOf("user", "assistant"), app.voiceHistory.messages.value.map { it.role })
    }

    @Test fun badgeFollowsTheBroker() {
        // A disconnect while the broker is still being looked up stands.
        app.mqtt.connect()
        app.mqtt.disconnect()
        // Real time passes, so a lookup still running in the background could finish and reconnect
        // before the state is read.
        Thread.sleep(3_000)
        assertEquals(MqttConnectionState.Disconnected, app.mqtt.state.value)
        signIn()
        await("MQTT: Connected")
        // Stopping and restarting the broker must move the on-screen badge both ways without a new
        // sign-in.
        ota.stopBroker()
        await("MQTT: Disconnected")
        ota.startBroker()
        await("MQTT: Connected")
    }

    @Test fun activationAnswerShowsTheDialogWithItsCode() {
        // Set before sign-in so that the OTA answer the app receives carries this code, which the
        // dialog must then show.
        ota.activationCode = "428131"
        signIn()
        await("Not activated. Please contact support.")
        await("428131")
    }

    @Test fun helpersReachTheBrokerWhileAutoSubscribeIsOn() {
        signIn()
        // Binds the device and refreshes the app's list, so the later publishes target a device on
        // the account.
        runBlocking { app.appApi.bindDevice("aabbccddee01", "AIR_PURIFIER", "Hall", "Hall"); app.sessionSync.refreshDevices() }
        awaitMqtt(true)
        DeviceControlMqtt.publishPower(app.mqtt, "aabbccddee01", true)
        val (topic, payload) = ota.nextPublished()!!
        // Checks the topic and the payload's params.poweredOn together as one pair.
        assertEquals("dev/aabbccddee01/p/set" to true, topic to org.json.JSONObject(payload).getJSONObject("params").getBoolean("poweredOn"))
        // Written through a fresh SettingsRepository on the app, not through the settings screen.
        SettingsRepository(app).setMqttAutoSubscribe(false)
        DeviceControlMqtt.publishPower(app.mqtt, "aabbccddee01", false)
        // With auto-subscribe off, nothing may reach the broker within 1.5 s.
        assertNull(ota.nextPublished(1_500))
        SettingsRepository(app).setMqttAutoSubscribe(true)
        DeviceControlMqtt.publishPower(app.mqtt, "aabbccddee01", false)
        assertEquals("dev/aabbccddee01/p/set", ota.nextPublished()!!.first)
    }
}
