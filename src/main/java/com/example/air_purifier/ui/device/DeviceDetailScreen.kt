package com.example.air_purifier.ui.device

import androidx.compose.animation.animateColorAsState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.air_purifier.R
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.theme.offlineGray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeviceDetailScreen(
    device: SmartDevice?,
    onBack: () -> Unit,
    onTogglePower: () -> Unit,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit = {},
    onSetMetric: (Int) -> Unit,
    onToggleFavorite: () -> Unit,
    onAddAlarm: (DeviceAlarm) -> Unit,
    onUpdateAlarm: (DeviceAlarm) -> Unit,
    onToggleAlarm: (String) -> Unit,
    onRemoveAlarm: (String) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit,
    onOpenVoice: () -> Unit = {},
    onRemove: () -> Unit,
    onFactoryReset: () -> Unit = {},
    onUploadAlarmSound: (ByteArray, String, String) -> Unit = { _, _, _ -> },
    onRemoveAlarmSound: (String) -> Unit = {},
    onRefreshAlarmSounds: () -> Unit = {},
    commandNotice: String? = null,
    onOpenHistory: (String) -> Unit = {}
) {
    var showRemoveDialog by remember { mutableStateOf(false) }
    var showFactoryResetDialog by remember { mutableStateOf(false) }
    var editingAlarm by remember { mutableStateOf<DeviceAlarm?>(null) }

    // While an alarm is being edited, the editor replaces the whole detail screen. The early
    // return keeps the scaffold and dialogs from composing underneath it. This check runs before
    // the null-device check, so the editor stays open even if the device disappears.
    editingAlarm?.let { selectedAlarm ->
        val deviceType = device?.type ?: DeviceType.AIR_PURIFIER
        // A null device contributes an empty sound list to the merge.
        val availableAlarmSounds = Catalog.mergeAlarmSounds(device?.alarmSounds ?: emptyList())
        // The "== true" turns a null device into false. Removing sounds needs both control rights
        // and an Aura cloud device.
        val canRemoveAlarmSounds = device?.let { it.canControlDevice() && it.isAuraCloudDevice } == true
        AlarmEditScreen(
            alarm = selectedAlarm,
            deviceType = deviceType,
            availableAlarmSounds = availableAlarmSounds,
            canRemoveAlarmSounds = canRemoveAlarmSounds,
            onBack = { editingAlarm = null },
            onSave = { editedAlarm ->
                editingAlarm = null
                if (device != null) {
                    // Add versus update depends only on whether the edited id is still in the
                    // device's current alarm list. An alarm deleted while the editor was open is
                    // therefore added again as new.
                    if (device.alarms.any { it.id == editedAlarm.id }) {
                        onUpdateAlarm(editedAlarm)
                    } else {
                        onAddAlarm(editedAlarm)
                    }
                }
            },
            onSaveAlarmSound = onUploadAlarmSound,
            onRemoveAlarmSound = onRemoveAlarmSound,
            onRefreshAlarmSounds = onRefreshAlarmSounds
        )
        return
    }

    // With no device there is only an empty state and a back button. Returning here also keeps the
    // remove and reset dialogs from reading a null device.
    if (device == null) {
        Scaffold(
            topBar = {
                // Bare top bar for the empty state (just a working back button).
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(AppIcons.Back, stringResource(R.string.cd_back))
                        }
                    },
                    title = {}
                )
            }
        ) { padding ->
            NullDeviceContent(paddingValues = padding)
        }
        return
    }

    // The accent animates toward gray whenever the device is off, so the power toggle fades the
    // colour instead of snapping it.
    val accent = animateColorAsState(
        if (device.poweredOn) device.type.accent else offlineGray,
        label = "detailAccent"
    )
    val isAirPurifier = device.type == DeviceType.AIR_PURIFIER
    val isLight = device.type == DeviceType.SMART_LIGHT
    val isVitalRadar = device.type.isVitalRadar
    val isFall = device.type.isFallRadar
    val isRadar = device.type.isRadar
    // Only purifiers and lights expose a level; radar types never do.
    val hasLevel = isAirPurifier || isLight
    val canManageDevice = device.canManageDevice()
    val canControlDevice = device.canControlDevice()
    // Operating controls needs all three conditions. Control rights alone are not enough while the
    // device is off or offline.
    val canOperateDevice = device.poweredOn && device.online && canControlDevice

    Scaffold(
        topBar = {
            DeviceTopBar(
                device = device,
                onBack = onBack,
                showFavorite = canManageDevice,
                onToggleFavorite = onToggleFavorite,
                onRemove = { showRemoveDialog = true },
                onFactoryReset = { showFactoryResetDialog = true }
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        DeviceContent(
            device = device,
            commandNotice = commandNotice,
            canControlDevice = canControlDevice,
            onTogglePower = onTogglePower,
            isAirPurifier = isAirPurifier,
            isVitalRadar = isVitalRadar,
            isFall = isFall,
            hasLevel = hasLevel,
            canOperateDevice = canOperateDevice,
            canManageDevice = canManageDevice,
            accentState = accent,
            onSetLevel = onSetLevel,
            onSetInstallMode = onSetInstallMode,
            onSetMetric = onSetMetric,
            onToggleNightLight = onToggleNightLight,
            onSetNightLightBrightness = onSetNightLightBrightness,
            onToggleAlarm = onToggleAlarm,
            onRemoveAlarm = onRemoveAlarm,
            onOpenHistory = onOpenHistory,
            onAddAlarmClick = { editingAlarm = DeviceAlarm.creationDraft(device.type) },
            onEditAlarm = { editingAlarm = it },
            onFactoryReset = { showFactoryResetDialog = true },
            paddingValues = padding
        )
    }

    // The dialogs come after the scaffold so they draw on top of it.
    if (showRemoveDialog) {
        AlertDialog(
            onDismissRequest = { showRemoveDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showRemoveDialog = false
                        onRemove()
                    }
                ) {
                    Text(stringResource(R.string.remove), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showRemoveDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.remove_device), fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    stringResource(
                        if (device.isOwnedByCurrentUser) {
                            R.string.remove_device_from_home_body
                        } else {
                            R.string.remove_device_body
                        },
                        device.name.orEmpty()
                    )
                )
            }
        )
    }

    if (showFactoryResetDialog) {
        AlertDialog(
            onDismissRequest = { showFactoryResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showFactoryResetDialog = false
                        onFactoryReset()
                    }
                ) {
                    Text(
                        stringResource(R.string.device_factory_reset),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showFactoryResetDialog = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = {
                Text(
                    stringResource(R.string.device_factory_reset),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(stringResource(R.string.device_factory_reset_body, device.name.orEmpty()))
            }
        )
    }
}
