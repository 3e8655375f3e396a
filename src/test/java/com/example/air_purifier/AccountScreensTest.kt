/*
 * Drives one account session through the UI: a rejected code, sign-in, a profile rename, sign-out,
 * and the two third-party sign-in buttons. compose, cloud, field and await come from
 * ScreenTestBase. requestCode opens the Me tab, asks for a code and reads it back through
 * cloud.lastDevCode.
 */
package com.example.air_purifier

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, profile and sign-out as the user does them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : ScreenTestBase() {
    private val phone = "13800138000"

    /**
     * It waits for the "Fill in" prompt before reading the code. The !! fails the test if no code
     * was recorded for the phone.
     */
    private fun requestCode(): String {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Sign in / Register").performScrollTo().performClick()
        field("Phone number", phone)
        compose.onNodeWithText("Get code").performClick()
        await("Fill in")
        return cloud.lastDevCode(phone)!!
    }

    // One test: a second app in the same JVM waits for ever on the code request.
    @Test fun wrongCodeThenSignInRenameSignOutWeChatAndGoogle() {
        val code = requestCode()
        // The wrong code always differs from the real one: 111111 when the real code is 000000,
        // otherwise 000000.
        field("Verification code", if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Sign in").performClick()
        await("验证码错误")
        field("Verification code", code)
        compose.onNodeWithText("Sign in").performClick()
        await("Edit profile")
        compose.onNodeWithText("Edit profile").performClick()
        field("Nickname", "Alice")
        compose.onNodeWithText("Save").performClick()
        // The rename is checked where it is stored, through cloud.displayName, and not only on
        // screen.
        compose.waitUntil(30_000) { cloud.displayName(phone) == "Alice" }
        await("Log out")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        await("Log out of this account?")
        // The confirmation dialog adds a second "Log out" node. Taking the last match taps the
        // dialog button, not the page button behind it.
        compose.onAllNodes(hasText("Log out")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        await("Not signed in")
        compose.onNodeWithText("Sign in / Register").performScrollTo().performClick()
        compose.onNodeWithText("Sign in with WeChat").performScrollTo().performClick()
        await("WeChat sign-in is not configured")
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        await("Please sign in with phone and verification code")
    }
}
