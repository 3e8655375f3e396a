package com.example.air_purifier

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A device's page on a screen wider than the content's width cap, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class WideScreenTest : ScreenTestBase() {
    @Test fun devicePageKeepsToTheContentWidthCentred() {
        signInByPhone("13800138000")
        addPurifierById("AA:BB:CC:DD:EE:01", "Hall purifier")
        await("My home")
        compose.onNodeWithText("Hall purifier").performClick()
        await("AI fan speed")
        // 840 dp of content centred in 1280 dp starts 220 dp in.
        val left = compose.onNodeWithText("AI fan speed").performScrollTo().getBoundsInRoot().left
        assertTrue("$left", left >= 220.dp)
    }
}
