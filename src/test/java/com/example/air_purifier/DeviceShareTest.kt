/*
 * Shares a device between two phone accounts on one app instance, signing in and out in turn
 * against a CloudStandIn server. Alice binds a device and shares it with control permission; Bob
 * sees the pending invite and accepts it; then Alice revokes the share and invites Bob again. Each
 * step's ShareResult must be Success. The device lists Bob gets from the server show the share
 * taking and losing effect.
 */
package com.example.air_purifier

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.data.ShareResult
import com.example.air_purifier.data.ShareStatus
import com.example.air_purifier.net.AuraEndpoints
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A device shared from one phone account to another through the app's ShareRepository, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeviceShareTest {
    private val cloud = CloudStandIn()
    private lateinit var app: AirPurifierApp
    private val alice = "13800138000"
    private val bob = "13900139000"

    @Before fun pointAppAtStandIn() {
        app = ApplicationProvider.getApplicationContext()
        app.getSharedPreferences("xinjia_settings_v1", Context.MODE_PRIVATE).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stop() = cloud.shutdown()

    /**
     * Signs in with the code the server recorded and returns the current user; the !! fails if
     * sign-in set no user.
     */
    private fun signIn(phone: String) = runBlocking {
        val challenge = app.accounts.requestPhoneOtp(phone).getOrThrow()
        app.accounts.verifyPhoneOtp(phone, challenge.challengeId, cloud.lastDevCode(phone)!!)
        app.accounts.currentUser.value!!
    }

    @Test fun inviteAcceptOnSecondAccountThenRevoke() = runBlocking {
        val a = signIn(alice)
        app.appApi.bindDevice("aabbccddee07", "AIR_PURIFIER", "Study", "Study")
        // Starts the session sync for Alice and refreshes it, so the device passed to createShare
        // comes from app.devices.
        app.sessionSync.start(a.userId)
        app.sessionSync.refreshDevices().getOrThrow()
        val device = app.devices.devices.value.single { it.id == "aabbccddee07" }
        val invited = app.shares.createShare(device, a, bob, "", SharePermission.CONTROL) { null }
        assertTrue(invited.toString(), invited is ShareResult.Success)
        // Logging out lets the same app sign in as Bob next.
        app.accounts.logout()

        val b = signIn(bob)
        app.shares.refreshFromCloud()
        // single() fails unless exactly one share is listed for Bob.
        val incoming = app.shares.shares.value.single()
        assertEquals(ShareStatus.PENDING to "Study", incoming.status to incoming.deviceName)
        val accepted = app.shares.accept(incoming.id, b.phone!!, b.userId)
        assertTrue(accepted.toString(), accepted is ShareResult.Success)
        // After accepting, the shared device appears in Bob's device list at the server.
        assertEquals(listOf("aabbccddee07"), app.appApi.listDevices().map { it.deviceId })
        app.accounts.logout()

        val a2 = signIn(alice)
        app.shares.refreshFromCloud()
        assertEquals(ShareStatus.ACCEPTED, app.shares.shares.value.single().status)
        // Alice revokes by the id taken from Bob's incoming share.
        val revoked = app.shares.revoke(incoming.id, a2.accountId, a2.userId)
        assertTrue(revoked.toString(), revoked is ShareResult.Success)
        // Invited again, the new invite is the one handed back, not the revoked share before it.
        val again = app.shares.createShare(device, a2, bob, "", SharePermission.CONTROL) { null }
        assertEquals(ShareStatus.PENDING, (again as ShareResult.Success).share.status)
        app.accounts.logout()
        signIn(bob)
        // Bob's list is empty: the revoke removed his access, and the new pending invite grants
        // none yet.
        assertEquals(emptyList<String>(), app.appApi.listDevices().map { it.deviceId })
    }
}
