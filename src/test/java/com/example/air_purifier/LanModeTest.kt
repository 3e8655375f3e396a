/*
 * Checks the sign-in screen's LAN and Cloud switch with two servers. One is a CloudStandIn built
 * with the LAN bootstrap, whose URL is set as lan.api.base; the other is the cloud server from
 * ScreenTestBase. The code is requested in LAN mode, then the mode is switched to Cloud before
 * Sign in. Request counts then show which server got the verify.
 */
package com.example.air_purifier

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in screen's connection mode: LAN sends to the LAN server (lan.api.base), Cloud goes back. */
@RunWith(RobolectricTestRunner::class)
class LanModeTest : ScreenTestBase() {
    private val lan = CloudStandIn(bootstrap = AuraEndpoints.LAN_BOOTSTRAP)
    private val phone = "13800138000"

    @Before fun pointLanAtStandIn() {
        // Set before each test and cleared after it, so other tests read no LAN base.
        System.setProperty("lan.api.base", lan.start())
    }

    @After fun stopLan() {
        lan.shutdown()
        System.clearProperty("lan.api.base")
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun lanThenCloud() {
        compose.onNodeWithText("Me").performClick()
        tap("Sign in / Register")
        tap("LAN")
        field("Phone number", phone)
        tap("Get code")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Fill in")).fetchSemanticsNodes().isNotEmpty() }
        // In LAN mode the cloud recorded no code for the phone.
        assertNull(cloud.lastDevCode(phone))
        tap("Fill in")
        tap("Cloud")
        // Request counts on both servers taken just before Sign in.
        val (toCloud, toLan) = cloud.requests() to lan.requests()
        tap("Sign in")
        // The LAN code means nothing to the cloud, but the request went there.
        compose.waitUntil(30_000) { cloud.requests() > toCloud }
        // No further request reached the LAN server.
        assertEquals(toLan, lan.requests())
    }
}
