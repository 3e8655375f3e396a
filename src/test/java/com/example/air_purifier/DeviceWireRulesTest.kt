/*
 * Unit checks on wire-level rules, run with no server: merging the cloud device list, encoding and
 * decoding an alarm frame, the voice activity detector ending a short utterance, and parsing
 * scanned QR text. Each test calls the codec, detector or parser directly and compares its output.
 */
package com.example.air_purifier

import com.example.air_purifier.data.DeviceCodec
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.net.DeviceHexFrame
import com.example.air_purifier.provision.DeviceBindIdParser
import com.example.air_purifier.voice.VoiceVad
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the device jobs rest on: the cloud device list, the alarm frame, the end of a spoken turn, a scanned ID. */
@RunWith(RobolectricTestRunner::class)
class DeviceWireRulesTest {
    @Test fun cloudListTakesRolesAndListsEachDeviceOnce() {
        // A device first known locally, from a cloud entry that has no role.
        val local = DeviceCodec.mergeCloudList(emptyList(), JSONArray().put(JSONObject().put("deviceId", "aabbccddee01")))
        // The cloud list repeats aabbccddee02 and gives aabbccddee01 a role it did not have
        // before.
        val cloud = JSONArray()
            .put(JSONObject().put("deviceId", "aabbccddee01").put("role", "shared_view"))
            .put(JSONObject().put("deviceId", "aabbccddee02").put("role", "shared_ctl"))
            .put(JSONObject().put("deviceId", "aabbccddee02").put("role", "shared_ctl"))
        // One entry per ID, each with role shared: shared_view maps to VIEW, shared_ctl maps to
        // CONTROL, and the duplicate collapses into one entry.
        assertEquals(
            listOf("aabbccddee01" to ("shared" to SharePermission.VIEW), "aabbccddee02" to ("shared" to SharePermission.CONTROL)),
            DeviceCodec.mergeCloudList(local, cloud).map { it.id to (it.role to it.sharePermission) },
        )
    }

    @Test fun alarmWithALongLabelAndASoundStillDecodes() {
        val alarm = JSONObject().put("id", "0f8e0c1e-1b6a-4d55-9a57-4b7f3c2d1e00").put("enabled", true)
            .put("hour", 7).put("minute", 30).put("label", "早".repeat(80)).put("soundName", "bell.wav")
        // An 80-character label and a sound name still go through encode and decode; the decoded
        // label keeps at least its first 76 characters.
        val frame = DeviceHexFrame.encode("als", "aabbccddee01", "1", JSONObject().put("alarms", alarm), 0)
        val back = DeviceHexFrame.decode(frame)!!.p.getJSONObject("alarms")
        assertEquals(listOf(7, 30), listOf(back.getInt("hour"), back.getInt("minute")))
        assertTrue(back.getString("label").startsWith("早".repeat(76)))
    }

    @Test fun shortUtteranceStillEnds() {
        val vad = VoiceVad()
        // Odd-index bytes are set to 0x20 and even-index bytes to zero; the silent frames are all
        // zero.
        val loud = ByteArray(640) { if (it % 2 == 1) 0x20 else 0 }
        // Five loud frames, then thirty silent ones; the events from each feed call are joined in
        // order.
        val events = (List(5) { loud } + List(30) { ByteArray(640) }).flatMap { vad.feed(it) }
        // Exactly one start and one end: five loud frames open a turn, and the silence that
        // follows closes it.
        assertEquals(listOf(VoiceVad.Event.SPEECH_START, VoiceVad.Event.SPEECH_END), events)
    }

    @Test fun malformedEscapeIsPassedOver() {
        // The bad escape in did is passed over, and the ID comes from mac, lowercased with its
        // colons removed.
        assertEquals("aabbccddee01", DeviceBindIdParser.parseQr("did=%zz&mac=AA:BB:CC:DD:EE:01"))
    }
}
