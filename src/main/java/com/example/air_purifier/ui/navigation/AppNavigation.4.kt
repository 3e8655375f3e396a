package com.example.air_purifier.ui.navigation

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
import com.example.air_purifier.ui.help.HelpFeedbackScreen
import com.example.air_purifier.ui.help.HelpViewModel
import com.example.air_purifier.ui.settings.SettingsScreen
import com.example.air_purifier.ui.settings.SettingsViewModel
import com.example.air_purifier.usb.RadarUsbUiState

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
            onThemeModeChange = SetThemeModeFunction(settingsViewModel),
            onAppLanguageChange = { language ->
                setLanguage(
                    settingsViewModel = settingsViewModel,
                    context = context,
                    language = language
                )
            },
            onNotificationsEnabledChange = SetNotificationsEnabledFunction(settingsViewModel),
            onKeepScreenOnDuringProvisionChange = SetKeepScreenOnFunction(settingsViewModel),
            onMqttAutoSubscribeChange = settingsViewModel::setMqttAutoSubscribe,
            onOpenVoice = {
                navigateToVoice(navController)
            },
            onOpenDebug = {
                navigateToDebug(navController)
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
            onAddDevice = { deviceType, name, room, bssid, ip, radarLinkMode, usbKey, usbLabel, onResult ->
                addDeviceFromDialog(
                    viewModel,
                    deviceType,
                    name,
                    room,
                    bssid,
                    ip,
                    radarLinkMode,
                    usbKey,
                    usbLabel,
                    onResult,
                )
            },
            existingDeviceNames = existingDeviceNames,
            keepScreenOnDuringProvision = keepScreenOnDuringProvision,
            radarUsbUiState = radarUsbUiState,
            onScanRadarUsb = viewModel::scanRadarUsb
        )
    }
}
