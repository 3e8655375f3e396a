package com.example.air_purifier.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.example.air_purifier.data.AppSettings
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UserAccount
import com.example.air_purifier.mqtt.MqttConnectionState
import com.example.air_purifier.usb.RadarUsbUiState

private fun setDialogFlag(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Does the same as openActivationDialogFromButton. Setting true shows the dialog for anything
 * reading this state.
 */
fun openActivationDialog(state: MutableState<Boolean>) {
    setDialogFlag(state, true)
}

fun openActivationDialogFromButton(state: MutableState<Boolean>) {
    setDialogFlag(state, true)
}

@Composable
fun ActivationMessage(service: MqttConnectionState.NeedsCustomerService) {
    Text(service.message)
}

@Composable
fun ActivationButton(state: MutableState<Boolean>) {
    TextButton(
        onClick = remember { { openActivationDialogFromButton(state) } }
    ) {
        Icon(
            Icons.Default.PowerSettingsNew,
            contentDescription = "重新激活",
            tint = MaterialTheme.colorScheme.onError
        )
    }
}

// Shows nothing while there is no error message.
@Composable
private fun CommandErrorDialog(
    message: String?,
    onDismiss: () -> Unit
) {
    // Null, empty and whitespace-only messages all return here without showing a dialog.
    if (message.isNullOrBlank()) return

    // Both the confirm button and an outside tap call onDismiss, so the dialog stays up until the
    // caller clears message.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("确定") }
        },
        title = { Text("通用错误") },
        text = { Text(message) }
    )
}

/**
 * Reading value here from inside a composable subscribes that composable, so it recomposes when
 * the state changes.
 */
private fun readDevices(state: State<List<SmartDevice>>): List<SmartDevice> {
    val devices = state.value
    return devices
}

private fun readRadarUsbState(state: State<RadarUsbUiState>): RadarUsbUiState {
    val uiState = state.value
    return uiState
}

private fun readFirstString(state: State<String>): String {
    val text = state.value
    return text
}

private fun readSecondString(state: State<String>): String {
    val text = state.value
    return text
}

private fun readThirdString(state: State<String>): String {
    val text = state.value
    return text
}

fun readUser(state: State<UserAccount?>): UserAccount? {
    val user = state.value
    return user
}

private fun readAppSettings(state: State<AppSettings>): AppSettings {
    val settings = state.value
    return settings
}

private fun readBackStackEntry(state: State<NavBackStackEntry>): NavBackStackEntry {
    val entry = state.value
    return entry
}

private fun readScenes(state: State<List<Scene>>): List<Scene> {
    val scenes = state.value
    return scenes
}

private fun readConnectionState(state: State<MqttConnectionState>): MqttConnectionState {
    val connectionState = state.value
    return connectionState
}
