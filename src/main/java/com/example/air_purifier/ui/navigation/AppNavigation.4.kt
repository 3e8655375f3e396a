package com.example.air_purifier.ui.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.data.AppLanguage
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.add.AddDeviceScreen
import com.example.air_purifier.ui.debug.DebugScreen
import com.example.air_purifier.ui.help.HelpFeedbackScreen
import com.example.air_purifier.ui.help.HelpViewModel
import com.example.air_purifier.ui.settings.SettingsScreen
import com.example.air_purifier.ui.settings.SettingsViewModel
import com.example.air_purifier.ui.voice.VoiceScreen
import com.example.air_purifier.usb.RadarUsbUiState
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The voice and debug entries register these same strings that the navigate helpers use. Settings,
 * help and add-device routes come from the caller instead.
 */
object AppDestinations {
    const val VoiceRoute = "voice"
    const val DebugRoute = "debug"
}

fun NavGraphBuilder.settingsEntry(
    route: String,
    settingsViewModel: SettingsViewModel,
    settingsState: State<AppSettings>,
    navController: NavHostController,
    context: Context,
    appVersion: String
) {
    composable(route) {
        // Settings are read inside the destination, so this screen recomposes whenever the
        // settings change.
        val appSettings = settingsState.value
        SettingsScreen(
            settings = appSettings,
            appVersion = appVersion,
            onBack = {
                navigateBack(navController)
            },
            onDefaultModeChange = settingsViewModel::setDefaultPurifyMode,
            onAppLanguageChange = { language ->
                setLanguage(
                    settingsViewModel = settingsViewModel,
                    context = context,
                    language = language
                )
            },
            onProvisionHelpEnabledChange = settingsViewModel::setProvisionHelpEnabled,
            onKeepScreenOnDuringProvisionChange = settingsViewModel::setKeepScreenOnDuringProvision,
            onOpenVoice = {
                navigateToVoice(navController)
            },
            onOpenDebug = {
                navigateToDebug(navController)
            }
        )
    }
}

// Stores the new language, then recreates the hosting activity if there is one.
fun setLanguage(
    settingsViewModel: SettingsViewModel,
    context: Context,
    language: AppLanguage
) {
    // The language is saved before the recreate so that the new activity reads the updated
    // setting. If the context is not an Activity, the value is saved but nothing visible changes
    // until the UI is rebuilt some other way.
    settingsViewModel.setAppLanguage(language)
    (context as? Activity)?.recreate()
}

fun navigateToVoice(navController: NavHostController) {
    // Each call pushes a new back-stack entry with no single-top option, so repeated calls stack
    // copies.
    navController.navigate(AppDestinations.VoiceRoute)
}

fun navigateToDebug(navController: NavHostController) {
    navController.navigate(AppDestinations.DebugRoute)
}

fun navigateBack(navController: NavHostController) {
    // On an empty back stack nothing is popped and the call just returns false.
    navController.popBackStack()
}

fun NavGraphBuilder.debugEntry(navController: NavHostController) {
    composable(AppDestinations.DebugRoute) {
        DebugScreen(
            onBack = {
                navigateBack(navController)
            }
        )
    }
}

fun NavGraphBuilder.helpEntry(
    route: String,
    helpViewModel: HelpViewModel,
    navController: NavHostController
) {
    composable(route) {
        HelpFeedbackScreen(
            viewModel = helpViewModel,
            onBack = {
                navigateBack(navController)
            }
        )
    }
}

fun NavGraphBuilder.voiceEntry(
    app: AirPurifierApp?,
    navController: NavHostController
) {
    composable(AppDestinations.VoiceRoute) {
        // With no app instance, an empty flow stands in, so the voice screen opens with no
        // messages instead of failing.
        VoiceScreen(
            messages = app?.voiceHistory?.messages ?: MutableStateFlow(emptyList()),
            onBack = {
                navigateBack(navController)
            }
        )
    }
}

fun NavGraphBuilder.addDeviceEntry(
    route: String,
    viewModel: HomeViewModel,
    navController: NavHostController,
    devicesState: State<List<SmartDevice>>,
    settingsState: State<AppSettings>,
    radarUsbState: State<RadarUsbUiState>
) {
    composable(route) {
        // The device list and settings are read here so each recomposition passes the current
        // names, screen-on flag and USB state.
        val existingDeviceNames = devicesState.value.map(SmartDevice::name)
        val keepScreenOnDuringProvision =
            settingsState.value.keepScreenOnDuringProvision
        val radarUsbUiState = radarUsbState.value
        AddDeviceScreen(
            onBack = {
                navigateBack(navController)
            },
            onAddDevice = { deviceType, name, alias, ssid, password, radarLinkMode, fixedMac, deviceId, onResult ->
                addDeviceAction(
                    viewModel,
                    deviceType,
                    name,
                    alias,
                    ssid,
                    password,
                    radarLinkMode,
                    fixedMac,
                    deviceId,
                    onResult,
                )
            },
            existingDeviceNames = existingDeviceNames,
            keepScreenOnDuringProvision = keepScreenOnDuringProvision,
            radarUsbUiState = radarUsbUiState,
            onScanRadarUsb = viewModel::startRadarUsbProvisioningDiscovery
        )
    }
}
