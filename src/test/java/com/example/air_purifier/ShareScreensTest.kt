package com.example.air_purifier

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Me → Device sharing between two phone accounts on one app, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareScreensTest : ScreenTestBase() {
    private val owner = "13800138000"
    private val member = "13900139000"

    /** Clicks the node showing [text], scrolled into view where it sits in a scrollable. */
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Time passes as between a user's steps: the app's timers run [seconds] at once and the wall
     * clock, by which the app lists devices at most once in 2 s, moves on 2 s.
     */
    private fun pause(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Thread.sleep(2_000)
    }

    /** Signs in once the last code request's one-minute cooldown has run out. */
    private fun signIn(phone: String) {
        pause(60)
        signInByPhone(phone)
    }

    private fun signOut() {
        tap("Log out")
        compose.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        await("Not signed in")
    }

    private fun addPurifier(deviceId: String, name: String) {
        addPurifierById(deviceId, name)
        await("My home")
    }

    private fun invite(device: String) {
        compose.onNodeWithContentDescription("New share").performClick()
        tap(device)
        field("Family member's phone", member)
        tap("Send invite")
        await("Invitation sent")
    }

    @Test fun inviteDeclineAcceptThenRevoke() {
        signIn(owner)
        addPurifier("AA:BB:CC:DD:EE:01", "Hall purifier")
        addPurifier("AA:BB:CC:DD:EE:03", "Study purifier")
        compose.onNodeWithText("Me").performClick()
        tap("Device sharing")
        invite("Hall purifier")
        invite("Study purifier")
        compose.onNodeWithContentDescription("Back").performClick()
        signOut()

        // The member declines the first invite and accepts the second: it shows on the home tab.
        signIn(member)
        tap("Device sharing")
        tap("Received (2)")
        compose.onAllNodesWithText("Decline")[0].performClick()
        await("Share declined")
        tap("Accept")
        await("Share for \"Study purifier\" accepted")
        compose.waitUntil(30_000) { cloud.shareStatuses("aabbccddee01") + cloud.shareStatuses("aabbccddee03") == listOf("rejected", "accepted") }
        pause(2)
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Home").performClick()
        await("Study purifier")
        compose.onNodeWithText("Me").performClick()
        signOut()

        // The owner revokes the accepted share.
        signIn(owner)
        tap("Device sharing")
        await("Active")
        tap("Revoke share")
        await("Share revoked")
        compose.waitUntil(30_000) { cloud.shareStatuses("aabbccddee03") == listOf("revoked") }
    }
}
