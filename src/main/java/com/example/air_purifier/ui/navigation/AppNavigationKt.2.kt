package com.example.air_purifier.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.mqtt.MqttConnectionState
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.device.TelemetryHistoryScreen

private fun setDeviceLevel(model: HomeViewModel, deviceId: String, level: Int) {
    model.setLevel(deviceId, level)
}

private fun setDeviceInstallMode(model: HomeViewModel, deviceId: String, mode: Int) {
    model.setInstallMode(deviceId, mode)
}

private fun setDeviceMetric(model: HomeViewModel, deviceId: String, metric: Int) {
    model.setMetric(deviceId, metric)
}

private fun toggleDeviceFavorite(model: HomeViewModel, deviceId: String) {
    model.toggleFavorite(deviceId)
}

private fun addDeviceAlarm(model: HomeViewModel, deviceId: String, alarm: DeviceAlarm) {
    model.addAlarm(deviceId, alarm)
}

private fun updateDeviceAlarm(model: HomeViewModel, deviceId: String, alarm: DeviceAlarm) {
    model.updateAlarm(deviceId, alarm)
}

private fun toggleDeviceAlarm(model: HomeViewModel, deviceId: String, alarmId: String) {
    model.toggleAlarm(deviceId, alarmId)
}

private fun removeDeviceAlarm(model: HomeViewModel, deviceId: String, alarmId: String) {
    model.removeAlarm(deviceId, alarmId)
}

private fun toggleDeviceNightLight(model: HomeViewModel, deviceId: String) {
    model.toggleNightLight(deviceId)
}

private fun setDeviceNightLightBrightness(
    model: HomeViewModel,
    deviceId: String,
    brightness: Int,
) {
    model.setNightLightBrightness(deviceId, brightness)
}

private fun showDialog(state: MutableState<Boolean>) {
    state.value = true
}

private fun removeDevice(model: HomeViewModel, deviceId: String) {
    model.removeDevice(deviceId)
}

private fun factoryResetDevice(
    model: HomeViewModel,
    deviceId: String,
    nav: NavHostController,
) {
    model.factoryReset(deviceId)
    // The back stack is popped right after the reset is requested, without waiting for any result
    // from the model.
    nav.popBackStack()
}

private fun uploadAlarmSound(
    model: HomeViewModel,
    deviceId: String,
    bytes: ByteArray,
    fileName: String,
    mime: String,
) {
    model.uploadAlarmSound(deviceId, bytes, fileName, mime)
}

private fun removeAlarmSound(model: HomeViewModel, deviceId: String, soundId: String) {
    model.removeAlarmSound(deviceId, soundId)
}

private fun refreshAlarmSounds(model: HomeViewModel, deviceId: String) {
    model.refreshAlarmSounds(deviceId)
}

private fun navigateToTelemetryHistory(nav: NavHostController, deviceId: String, metric: String) {
    nav.navigate(Routes.telemetryHistory(deviceId, metric))
}

/**
 * These names must be the same keys read back in TelemetryHistoryDestination.
 */
private fun telemetryHistoryArguments() = listOf(
    navArgument("deviceId") { type = NavType.StringType },
    navArgument("metric") { type = NavType.StringType },
)

@Composable
private fun AnimatedContentScope.TelemetryHistoryDestination(
    nav: NavHostController,
    devices: State<List<SmartDevice>>,
    back: NavBackStackEntry,
) {
    // A missing argument becomes an empty string, which matches no device id, so the screen then
    // gets a null device.
    val deviceId = back.arguments?.getString("deviceId") ?: ""
    val metric = back.arguments?.getString("metric") ?: ""
    val device = devices.value.firstOrNull { it.id == deviceId }
    TelemetryHistoryScreen(
        device,
        metric,
        { nav.popBackStack() },
    )
}
