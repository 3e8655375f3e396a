package com.example.air_purifier.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.HomeViewModel
import com.example.air_purifier.ui.device.DeviceDetailScreen

// Devices added from the add-device dialog are always created enabled.
internal fun addDeviceFromDialog(
    model: HomeViewModel,
    type: DeviceType,
    name: String,
    room: String,
    bssid: String,
    ip: String,
    radarLinkMode: RadarLinkMode,
    radarUsbKey: String,
    radarUsbLabel: String,
    onDone: (Boolean) -> Unit,
) {
    model.addDevice(type, name, room, bssid, ip, true, radarLinkMode, radarUsbKey, radarUsbLabel, onDone)
}

// The "deviceId" route argument is a plain string.
internal fun NavArgumentBuilder.deviceIdArgument() {
    type = NavType.StringType
}

// Content of the device-detail destination.
@Composable
internal fun AnimatedContentScope.DeviceDetailRoute(
    model: HomeViewModel,
    controller: NavHostController,
    devicesState: State<List<SmartDevice>>,
    dialogState: MutableState<Boolean>,
    detailTextState: State<String>,
    entry: NavBackStackEntry,
) {
    // A missing arguments bundle or "deviceId" key falls back to an empty string rather than null,
    // so the refresh and the lookup below still run.
    val deviceId = entry.arguments?.getString("deviceId") ?: ""
    // Keyed on deviceId, the refresh runs once when the destination enters composition and again
    // only if the id changes, not on every recomposition.
    LaunchedEffect(deviceId) {
        model.refreshDevice(deviceId)
    }
    // Reading devicesState.value here re-runs the lookup whenever the list changes. It yields null
    // when no device matches, and the screen receives that null.
    val device = devicesState.value.firstOrNull { it.id == deviceId }
    // Arguments are positional, so their order must match DeviceDetailScreen's parameter list.
    // Every callback targets the same deviceId.
    DeviceDetailScreen(
        device,
        { controller.popBackStack() },
        { model.togglePower(deviceId) },
        { value: Int -> applyFirstIntSetting(model, deviceId, value) },
        { value: Int -> applySecondIntSetting(model, deviceId, value) },
        { value: Int -> applyThirdIntSetting(model, deviceId, value) },
        { runFirstDeviceAction(model, deviceId) },
        { alarm: DeviceAlarm -> applyFirstAlarmChange(model, deviceId, alarm) },
        { alarm: DeviceAlarm -> applySecondAlarmChange(model, deviceId, alarm) },
        { text: String -> applyFirstTextChange(model, deviceId, text) },
        { text: String -> applySecondTextChange(model, deviceId, text) },
        { runSecondDeviceAction(model, deviceId) },
        { value: Int -> applyFourthIntSetting(model, deviceId, value) },
        { openDeviceDialog(dialogState) },
        { runThirdDeviceAction(model, deviceId) },
        { runDeviceActionAndNavigate(model, deviceId, controller) },
        { bytes: ByteArray, fileName: String, mime: String ->
            uploadDeviceFile(model, deviceId, bytes, fileName, mime)
        },
        { text: String -> applyThirdTextChange(model, deviceId, text) },
        { runFourthDeviceAction(model, deviceId) },
        detailTextState.value,
        { metric: String -> openDeviceMetric(controller, deviceId, metric) },
    )
}
