/*
 * The activity wraps its base context with the app locale, draws the Compose app with a theme
 * chosen from the settings' theme mode, and asks the application to ensure a cloud connection on
 * each start. A counter of hide requests drives the status bar: requestHideStatusBar and
 * releaseHideStatusBar change it, and applyStatusBarVisibility hides the bar while it is above
 * zero and shows it at zero. Resume, window focus and changes in controllable insets reapply the
 * hide, with repeat hides throttled to one per 150 ms.
 */
package com.example.air_purifier

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.air_purifier.data.ThemeMode
import com.example.air_purifier.i18n.AppLocale
import com.example.air_purifier.ui.navigation.SmartHomeApp
import com.example.air_purifier.ui.settings.SettingsViewModel
import com.example.air_purifier.ui.theme.AirpurifierTheme

class MainActivity : ComponentActivity() {
    /**
     * The bar stays hidden while this is above zero, so two requests need two releases before it
     * shows again; extra releases are clamped at zero.
     */
    private var statusBarHideCount = 0
    /**
     * Uptime of the last hide that reached the controllers; resetting it to zero lets the next
     * hide run without waiting out the 150 ms throttle.
     */
    private var lastStatusBarHideMs = 0L

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and above, the hide is reapplied whenever the set of controllable insets
            // changes while any request is outstanding.
            window.insetsController?.addOnControllableInsetsChangedListener { _, _ ->
                if (statusBarHideCount > 0) applyStatusBarVisibility()
            }
        }
        setContent {
            val settingsViewModel: SettingsViewModel = viewModel()
            val settings by settingsViewModel.settings.collectAsStateWithLifecycle()
            // SYSTEM follows the device's dark mode, so the theme changes with it without touching
            // settings.
            val useDarkTheme = when (settings.themeMode) {
                ThemeMode.DARK -> true
                ThemeMode.LIGHT -> false
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
            }

            AirpurifierTheme(darkTheme = useDarkTheme) {
                SmartHomeApp(settingsViewModel = settingsViewModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        (application as? AirPurifierApp)?.ensureCloudConnected()
    }

    override fun onResume() {
        super.onResume()
        if (statusBarHideCount > 0) applyStatusBarVisibility()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && statusBarHideCount > 0) applyStatusBarVisibility()
    }

    fun requestHideStatusBar() {
        statusBarHideCount++
        applyStatusBarVisibility()
        scheduleStatusBarRehide()
    }

    fun releaseHideStatusBar() {
        statusBarHideCount = (statusBarHideCount - 1).coerceAtLeast(0)
        // If other requests remain, the call below hides again, and clearing the timestamp keeps
        // the throttle from skipping it.
        lastStatusBarHideMs = 0L
        applyStatusBarVisibility()
    }

    fun reapplyStatusBarVisibility() {
        if (statusBarHideCount > 0) {
            // Forces the next hide past the throttle; only the already-hidden check can still skip
            // it.
            lastStatusBarHideMs = 0L
            applyStatusBarVisibility()
        }
    }

    /**
     * Hides the status bar again on the next decor view frame and once more after a short delay.
     */
    private fun scheduleStatusBarRehide() {
        val decorView = window.decorView
        decorView.post {
            if (statusBarHideCount > 0) applyStatusBarVisibility()
        }
        decorView.postDelayed({
            if (statusBarHideCount > 0) applyStatusBarVisibility()
        }, 300L)
    }

    private fun applyStatusBarVisibility() {
        val hide = statusBarHideCount > 0
        val controller = WindowCompat.getInsetsController(window, window.decorView)

        if (hide) {
            // Below API 30 this check is always false, so there only the throttle limits repeated
            // hides.
            if (statusBarAlreadyHidden()) return
            val now = SystemClock.uptimeMillis()
            // Example: a hide at uptime 10,000 ms skips a call at 10,100 (gap 100) but runs one at
            // 10,150.
            if (now - lastStatusBarHideMs < 150L) return

            lastStatusBarHideMs = now
            // The bar can be swiped in briefly and hides again without a new call.
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.statusBars())
            // On API 30 and above, the platform controller is also called after the compat one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                window.insetsController?.hide(WindowInsets.Type.statusBars())
            }
        } else {
            controller.show(WindowInsetsCompat.Type.statusBars())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.show(WindowInsets.Type.statusBars())
            }
        }
    }

    private fun statusBarAlreadyHidden(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        // Without root insets, such as before the decor view is attached, the bar is treated as
        // visible and the hide goes ahead.
        val insets = window.decorView.rootWindowInsets ?: return false
        return !insets.isVisible(WindowInsets.Type.statusBars())
    }
}

@Preview(showBackground = true)
@Composable
fun AirpurifierAppPreview() {
    // Renders SmartHomeApp with its default arguments under the default theme.
    AirpurifierTheme {
        SmartHomeApp()
    }
}
