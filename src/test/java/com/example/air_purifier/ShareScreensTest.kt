package com.example.air_purifier

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Me → Device sharing between two phone accounts on one app, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val cloud = CloudStandIn()
    private val owner = "13800138000"
    private val member = "13900139000"

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stopCloud() = cloud.shutdown()

    private fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the node showing [text], scrolled into view where it sits in a scrollable. */
    private fun tap(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun field(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    /**
     * Time passes as between a user's steps: the app's timers run [seconds] at once and the wall
     * clock, by which the app lists devices at most once in 2 s, moves on 2 s.
     */
    private fun pause(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Thread.sleep(2_000)
    }

    /** Me → Sign in once the last code request's one-minute cooldown has run out. */
    private fun signIn(phone: String) {
        compose.onNodeWithText("Me").performClick()
        tap("Sign in / Register")
        pause(60)
        field("Phone number", phone)
        compose.onNodeWithText("Get code").performClick()
        await("Code sent")
        compose.onNodeWithText("Fill in").performClick()
        compose.onNodeWithText("Sign in").performClick()
        await("Edit profile")
    }

    private fun signOut() {
        tap("Log out")
        compose.onAllNodesWithText("Log out").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        await("Not signed in")
    }

    private fun addPurifier(deviceId: String, name: String) {
        compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Add device").performClick()
        compose.onNodeWithText("AI air purifier").performClick()
        compose.onNodeWithText("Add online device").performClick()
        field("Device ID", deviceId)
        compose.onNodeWithText("Next: name device").performClick()
        field("Device name", name)
        compose.onNodeWithText("Done").performClick()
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
