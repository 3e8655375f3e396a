package com.example.air_purifier

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.air_purifier.cloud.CloudStandIn
import com.example.air_purifier.net.AuraEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, profile and sign-out as the user does them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val cloud = CloudStandIn()
    private val phone = "13800138000"

    @Before fun pointAppAtCloud() {
        compose.activity.getSharedPreferences("xinjia_settings_v1", 0).edit()
            .putString(AuraEndpoints.KEY_API_BASE, cloud.start()).commit()
    }

    @After fun stopCloud() = cloud.shutdown()

    private fun field(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)

    private fun await(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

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
        field("Verification code", if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Sign in").performClick()
        await("验证码错误")
        field("Verification code", code)
        compose.onNodeWithText("Sign in").performClick()
        await("Edit profile")
        compose.onNodeWithText("Edit profile").performClick()
        field("Nickname", "Alice")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(30_000) { cloud.displayName(phone) == "Alice" }
        await("Log out")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        await("Log out of this account?")
        compose.onAllNodes(hasText("Log out")).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        await("Not signed in")
        compose.onNodeWithText("Sign in / Register").performScrollTo().performClick()
        compose.onNodeWithText("Sign in with WeChat").performScrollTo().performClick()
        await("WeChat sign-in is not configured")
        compose.onNodeWithText("Sign in with Google").performScrollTo().performClick()
        await("Please sign in with phone and verification code")
    }
}
