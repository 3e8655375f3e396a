/*
 * Drives MainActivity through Me → Settings, picks the dark theme and checks that a separate
 * SettingsRepository reads it back as ThemeMode.DARK. It then switches the language and waits for
 * a heading in Chinese.
 */
package com.example.air_purifier

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.air_purifier.data.SettingsRepository
import com.example.air_purifier.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun darkThemeAndChineseTexts() {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Dark").performClick()
        // Lets the click's write finish before the stored value is read back.
        compose.waitForIdle()
        // A fresh repository reads what the screen stored.
        assertEquals(ThemeMode.DARK, SettingsRepository(compose.activity.application).settings.value.themeMode)
        compose.onNodeWithText("简体中文").performClick()
        // The new texts show only once the language change takes effect, so this polls for up to
        // 30 s. The unmerged tree is searched so that text inside a merged node still matches.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("外观"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
