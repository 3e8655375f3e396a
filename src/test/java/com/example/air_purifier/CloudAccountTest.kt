/*
 * Drives the app's account, device API, push socket and voice client against a CloudStandIn server
 * started for each test, with the saved API base pointed at it before anything else runs. Each
 * test first gets a code through requestPhoneOtp, reads the code the server recorded with
 * lastDevCode and verifies it. The app then holds a token the server knows, and later calls run
 * signed in. Assertions check both sides: what the app reports and what the server recorded, such
 * as sign-in state, display name, device state and the number of open sockets.
 */
package com.example.air_purifier

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.data.AuthResult
import com.example.air_purifier.net.AppCommLog
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraEndpoints
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Phone sign-in, rename and sign-out through the app's own AccountRepository, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and no
     * server state carries over.
     */
    private val cloud = CloudStandIn()
    private lateinit var app: AirPurifierApp
    /**
     * The same number is used throughout, so the lastDevCode, isSignedIn and displayName lookups
     * on the server all key on it.
     */
    private val phone = "13800138000"

    @Before fun pointAppAtStandIn() {
        val base = cloud.start()
        app = ApplicationProvider.getApplicationContext()
        // Writes the API base under the preferences file and key that apiBase reads back below;
        // commit, unlike apply, finishes the write before the assertions run.
        app.getSharedPreferences("xinjia_settings_v1", Context.MODE_PRIVATE).edit()
            .putString(AuraEndpoints.KEY_API_BASE, base).commit()
        assertEquals(base + "api/app/v1", AuraEndpoints.apiBase(app))
        assertEquals(base.replace("http://", "ws://") + "api/app/v1/voice/ws", AuraEndpoints.voiceWsUrl(app))
    }

    @After fun stop() = cloud.shutdown()

    @Test fun signInRenameSignOut() = runBlocking {
        // Turns traffic capture on so the log scan further down has events to check.
        AppCommLog.setCaptureEnabled(true)
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        // The server exposes the code it issued, and the challenge must hand back the same
        // devCode.
        val code = cloud.lastDevCode(phone)!!
        assertEquals(code, challenge.devCode)

        // Picks a code sure to differ from the real one: 654321 when the real code is 123456,
        // otherwise 123456.
        val wrong = app.accounts.verifyPhoneOtp(phone, challenge.challengeId, if (code == "123456") "654321" else "123456")
        assertEquals("验证码错误。", (wrong as AuthResult.Error).message)
        // A failed verify must leave no signed-in user.
        assertNull(app.accounts.currentUser.value)

        val ok = app.accounts.verifyPhoneOtp(phone, challenge.challengeId, code)
        assertTrue(ok.toString(), ok is AuthResult.Success)
        // Both ends must agree: the app holds an access token and the server has a live session
        // for the phone.
        assertTrue(app.appApi.hasAccessToken() && cloud.isSignedIn(phone))
        // The traffic log holds neither the code nor the tokens.
        val token = app.appApi.accessToken()!!
        assertTrue(AppCommLog.events.value.none { code in it.line || token in it.line })

        val renamed = app.accounts.updateDisplayName("Alice")
        assertEquals("Alice", (renamed as AuthResult.Success).account.displayName)
        // The rename must reach the server, not only the account object returned to the app.
        assertEquals("Alice", cloud.displayName(phone))

        app.accounts.logout()
        assertNull(app.accounts.currentUser.value)
        // Logout must clear the local token and end the server session; if either remains, the
        // test fails.
        assertFalse(app.appApi.hasAccessToken() || cloud.isSignedIn(phone))
    }

    @Test fun claimAndCommandDevice() = runBlocking {
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        val api = app.appApi
        val summary = api.bindDevice("AA:BB:CC:DD:EE:01", "AIR_PURIFIER", "Bedroom purifier", "Bedroom")
        // The MAC-style ID is stored lowercased with its colons removed, so AA:BB:CC:DD:EE:01
        // becomes aabbccddee01.
        assertEquals("aabbccddee01", summary.deviceId)
        assertEquals(listOf("Bedroom purifier"), api.listDevices().map { it.displayName })

        val result = api.createCommand("aabbccddee01", "device.power", true)
        assertEquals("succeeded", result.optString("status"))
        // The command's status reads succeeded, and the server's own device state shows on, so the
        // command took effect.
        assertEquals(true, cloud.deviceState("aabbccddee01")!!.optBoolean("on"))
        assertTrue(api.getDevice("aabbccddee01").getJSONObject("state").optBoolean("on"))
        val history = api.getTelemetryHistory("aabbccddee01", com.example.air_purifier.data.TelemetryWindow.H1, listOf("on"))
        assertEquals(2, history.getJSONObject("stats").getJSONObject("on").optInt("samples"))
    }

    @Test fun pushesAndVoiceOverWebSocket() = runBlocking {
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        app.appApi.bindDevice("aabbccddee02", "AIR_PURIFIER", "Hall", "Hall")
        val pushes = java.util.concurrent.LinkedBlockingQueue<String>()
        // Every text frame the cloud link receives is queued, so the test can wait on it with a
        // timeout.
        app.cloudLink.onText = { pushes.add(it) }
        app.cloudLink.connectIfLoggedIn()
        // Polls up to 50 times at 100 ms, about 5 s, for the server to see the socket; it does not
        // fail here if none opens.
        repeat(50) { if (cloud.openSockets() == 0) Thread.sleep(100) }
        app.appApi.createCommand("aabbccddee02", "purifier.level", 3)
        // Waits up to 5 s for a push; a missing push fails on the !! instead of hanging.
        val st = org.json.JSONObject(pushes.poll(5, java.util.concurrent.TimeUnit.SECONDS)!!)
        assertEquals("st" to 3, st.optString("cmd") to st.getJSONObject("p").optInt("level"))
        // Signed in afresh while the socket is open: it is replaced once, and the old socket's
        // end brings no reconnects.
        val lastId = AppCommLog.events.value.last().id
        val again = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, again.challengeId, cloud.lastDevCode(phone)!!)
        app.cloudLink.connectIfLoggedIn()
        // The real sleep gives the socket threads time to run; idling the main looper for 3 s then
        // runs anything posted there within that span before the count.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, AppCommLog.events.value.count { it.id > lastId && it.line.startsWith("CONNECT") })
        app.cloudLink.disconnect()

        val events = java.util.concurrent.LinkedBlockingQueue<org.json.JSONObject>()
        // A voice client built directly, with a new session store over the same app context.
        val voice = com.example.air_purifier.net.AppVoiceRealtimeClient(
            app, com.example.air_purifier.net.AuraSessionStore(app), okhttp3.OkHttpClient(),
        )
        // A second connect replaces the first socket, whose close then reaches neither the caller
        // nor the new socket.
        var closed = 0
        voice.connect(onEvent = {}, onClosed = { closed++ })
        voice.connect(onEvent = { events.add(it) }, onClosed = { closed++ })
        Thread.sleep(1_000)
        // After one second the socket is open and closed is still 0, although the first socket was
        // replaced.
        assertEquals(true to 0, voice.isOpen to closed)
        // Sends 3200 zero bytes as one turn; the server's transcript quotes that byte count.
        voice.sendAudioAndEnd(ByteArray(3200), "s1", null)
        // Reads events until turn_done arrives or a 5 s poll returns null, which ends
        // generateSequence; turn_done itself is left out of the list.
        val types = generateSequence { events.poll(5, java.util.concurrent.TimeUnit.SECONDS) }
            .onEach { if (it.optString("type") == "transcript") assertTrue(it.optString("text").contains("3200 bytes")) }
            .map { it.optString("type") }.takeWhile { it != "turn_done" }.toList()
        assertEquals(listOf("hello_ack", "transcript", "message", "tts"), types)
        voice.close()
    }

    @Test fun refreshFaultKeepsTheSession() = runBlocking {
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        // A server that rejects the access token and fails the refresh with a 503.
        val failing = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) =
                    MockResponse().setResponseCode(if (request.path!!.endsWith("/refresh")) 503 else 401)
            }
            start()
        }
        // The app is repointed at the failing server after sign-in, so the stored token meets a
        // 401 and the refresh meets a 503.
        app.getSharedPreferences("xinjia_settings_v1", Context.MODE_PRIVATE).edit()
            .putString(AuraEndpoints.KEY_API_BASE, failing.url("/").toString()).commit()
        // The cast fails the test if getProfile succeeded or threw some other type.
        val fault = runCatching { app.appApi.getProfile() }.exceptionOrNull() as AuraAppException
        assertEquals(503, fault.httpStatus)
        // A refresh that fails with 503 must leave both the token and the signed-in user in place.
        assertTrue(app.appApi.hasAccessToken() && app.accounts.currentUser.value != null)
        failing.shutdown()
    }

    @Test fun storedSessionComesBackAtStart() = runBlocking {
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        // What a restarted process builds from storage: the session store and the account.
        val restarted = com.example.air_purifier.data.AccountRepository(
            app, com.example.air_purifier.net.AuraAppClient(app, com.example.air_purifier.net.AuraSessionStore(app)),
        )
        // A new repository over a new client and session store sees the same user, so the session
        // was persisted and not only held in memory.
        assertEquals(app.accounts.currentUser.value, restarted.currentUser.value)
        // ensureCloudConnected must leave exactly one socket open at the server.
        app.ensureCloudConnected()
        repeat(50) { if (cloud.openSockets() == 0) Thread.sleep(100) }
        assertEquals(1, cloud.openSockets())
    }
}
