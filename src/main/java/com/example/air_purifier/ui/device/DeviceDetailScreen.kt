/*
 * Renders the detail screen of one smart device with Jetpack Compose and turns each user gesture
 * into a call on a callback the caller passes in. The screen itself holds only transient UI state:
 * which dialog is open, which alarm is being edited, and slider and text drafts.
 * DeviceDetailScreen picks one of three views: the alarm editor while an alarm is selected, an
 * empty state when the device is null, or a Scaffold built from DeviceTopBar and DeviceContent.
 * DeviceContent hands flags and callbacks to DeviceDetailContent, which stacks the status header,
 * type-specific sensor panels, ControlPanel, DeviceExtraControls, the alarm panel and the
 * factory-reset button. Permission flags are computed once at the top and narrowed on the way
 * down, so each control's enabled state depends on power, connectivity and the device's control
 * rights.
 */
package com.example.air_purifier.ui.device

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.air_purifier.R
import com.example.air_purifier.data.AuraControl
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.data.TelemetryMetrics
import com.example.air_purifier.data.UsbPortInfo
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.i18n.deviceTitle
import com.example.air_purifier.i18n.installModeHintRes
import com.example.air_purifier.i18n.installModeImageRes
import com.example.air_purifier.i18n.installModeOptionRes
import com.example.air_purifier.i18n.levelHintRes
import com.example.air_purifier.i18n.levelImageRes
import com.example.air_purifier.i18n.levelLabelRes
import com.example.air_purifier.i18n.levelOptionRes
import com.example.air_purifier.i18n.metricLabelRes
import com.example.air_purifier.i18n.roomLabel
import com.example.air_purifier.i18n.sleepLabel
import com.example.air_purifier.ui.components.AdaptiveContent
import com.example.air_purifier.ui.components.DeviceTypeArt
import com.example.air_purifier.ui.components.connectivityColor
import com.example.air_purifier.ui.components.connectivityLabel
import com.example.air_purifier.ui.components.deviceFreshnessText
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary
import com.example.air_purifier.ui.theme.OfflineGray
import com.example.air_purifier.ui.theme.SurfaceLight
import com.example.air_purifier.usb.RadarUsbUiState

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
    onOpenHistory: (String) -> Unit = {},
    onFindDevice: () -> Unit = {},
    onSetVolume: (Int) -> Unit = {},
    onToggleMute: () -> Unit = {},
    onSetWakeWord: (String) -> Unit = {},
    onSetRadarLinkMode: (RadarLinkMode) -> Unit = {},
    onSelectRadarUsbPort: (UsbPortInfo) -> Unit = {},
    radarUsbState: RadarUsbUiState = RadarUsbUiState(),
    onScanRadarUsb: () -> Unit = {}
) {
    // These flags are remembered without a key, so they survive recompositions when a new device
    // object arrives, but they are lost once the screen leaves the composition; the remove and
    // factory-reset dialogs are drawn only while their flag is true.
    var showRemoveDialog by remember { mutableStateOf(false) }
    var showFactoryResetDialog by remember { mutableStateOf(false) }
    // A non-null value switches the whole screen to the alarm editor. It is set either to a fresh
    // draft from Catalog.newAlarm, by the top-bar button or the panel's add action, or to an
    // existing alarm picked from the list. Setting it back to null, on back or save, returns to
    // the normal view.
    var editingAlarm by remember { mutableStateOf<DeviceAlarm?>(null) }

    // The editor branch runs before the null-device check, so the editor stays open even if the
    // device turns null. In that case it falls back to the purifier type and to the catalog sounds
    // merged with an empty list, and saving only closes the editor, because no callback is called
    // without a device.
    editingAlarm?.let { selectedAlarm ->
        val deviceType = device?.type ?: DeviceType.AIR_PURIFIER
        val availableAlarmSounds = Catalog.mergeAlarmSounds(device?.alarmSounds ?: emptyList())
        // let yields null for a null device, and comparing that with true gives false. Sound
        // removal is therefore offered only for a device that is both controllable and an Aura
        // cloud device.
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
                    // Add versus update is chosen by id alone. If the device's alarms have ids a
                    // and b, saving an alarm with id b calls onUpdateAlarm, while an alarm with id
                    // c calls onAddAlarm. The editor is closed before either callback runs, so a
                    // slow or failing callback does not keep it open.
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
        // Returning here skips the Scaffold and both dialogs while the editor is shown. Their
        // remembered flags keep their values, so a dialog whose flag is still true appears again
        // once the editor closes.
        return
    }

    // With no device only a back button and a message are drawn, so onBack is the only callback
    // that can be reached from this branch.
    if (device == null) {
        Scaffold(
            topBar = {
                // Bare top bar for the empty state (just a working back button).
                TopAppBar(
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(AppIcons.Back, stringResource(R.string.back))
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

    // The accent fades to OfflineGray while the device is off and back to the type's accent when
    // it powers on. The State object, not its value, is passed down, and DeviceDetailContent reads
    // it when it builds the status header.
    val accent = animateColorAsState(
        if (device.poweredOn) device.type.accent else OfflineGray,
        label = "detailAccent"
    )
    val isAirPurifier = device.type == DeviceType.AIR_PURIFIER
    val isLight = device.type == DeviceType.SMART_LIGHT
    val isVitalRadar = device.type.isVitalRadar
    val isFall = device.type.isFallRadar
    val isRadar = device.type.isRadar
    val hasLevel = isAirPurifier || isLight
    // There are two permission levels. Managing covers the favorite button, factory reset and the
    // wording of the remove dialog; controlling covers commands. canOperateDevice also requires
    // the device to be powered on and online, and ControlPanel uses it for level, install mode and
    // metric.
    val canManageDevice = device.canManageDevice()
    val canControlDevice = device.canControlDevice()
    val canOperateDevice = device.poweredOn && device.online && canControlDevice

    // The report button opens history for the first metric that TelemetryMetrics lists for the
    // device type; first() throws if that list is empty. The alarm button is enabled only while
    // the device is online, controllable and below Catalog.MAX_ALARMS. For example, with a limit
    // of 5 and 5 stored alarms, 5 < 5 is false and the button is disabled.
    Scaffold(
        topBar = {
            DeviceTopBar(
                device = device,
                onNavigateBack = onBack,
                isPurifier = isAirPurifier,
                showFavorite = canManageDevice,
                onToggleFavorite = onToggleFavorite,
                onOpenReport = { onOpenHistory(TelemetryMetrics.forType(device.type).first()) },
                onOpenAlarm = { editingAlarm = Catalog.newAlarm(device.type) },
                alarmEnabled = device.online && canControlDevice && device.alarms.size < Catalog.MAX_ALARMS,
                onRemove = { showRemoveDialog = true }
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
            onAddAlarmClick = { editingAlarm = Catalog.newAlarm(device.type) },
            onEditAlarm = { editingAlarm = it },
            onFactoryReset = { showFactoryResetDialog = true },
            onFindDevice = onFindDevice,
            onSetVolume = onSetVolume,
            onToggleMute = onToggleMute,
            onSetWakeWord = onSetWakeWord,
            onSetRadarLinkMode = onSetRadarLinkMode,
            onSelectRadarUsbPort = onSelectRadarUsbPort,
            radarUsbState = radarUsbState,
            onScanRadarUsb = onScanRadarUsb,
            paddingValues = padding
        )
    }

    // The same dialog serves every user. It closes before calling onRemove, so a recomposition
    // caused by the removal never shows it again, and dismissing it by tapping outside or pressing
    // Cancel sends nothing.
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
                        if (canManageDevice) {
                            // A manager sees the release wording and any other user the remove
                            // wording; both strings take the device name as their single format
                            // argument.
                            R.string.release_device_confirm
                        } else {
                            R.string.remove_device_confirm
                        },
                        device.name
                    )
                )
            }
        )
    }

    // This dialog is opened only from the factory-reset button, which DeviceDetailContent shows
    // only when canManageDevice is true. Confirming closes it first and then calls onFactoryReset;
    // dismissing it sends nothing.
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
                        stringResource(R.string.factory_reset),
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
                    stringResource(R.string.factory_reset),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(stringResource(R.string.factory_reset_confirm, device.name))
            }
        )
    }
}

/** Icons of the device detail screen. */
internal object AppIcons {
    val Back = Icons.AutoMirrored.Filled.ArrowBack
    val History = Icons.Outlined.History
    val AlarmClock = Icons.Outlined.Alarm
}

// Empty state when the device id matches no device.
@Composable
private fun NullDeviceContent(paddingValues: PaddingValues) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.Center
    ) {
        Text(stringResource(R.string.device_missing), color = InkSecondary)
    }
}

/**
 * Find, speaker volume, mute and wake word of a voice device, and the data source (cloud or this
 * phone's USB port) of a radar. Every control is disabled while [enabled] is false, so a shared
 * view-only device sends nothing.
 */
@Composable
private fun DeviceExtraControls(
    device: SmartDevice,
    enabled: Boolean,
    onFindDevice: () -> Unit,
    onSetVolume: (Int) -> Unit,
    onToggleMute: () -> Unit,
    onSetWakeWord: (String) -> Unit,
    onSetRadarLinkMode: (RadarLinkMode) -> Unit,
    onSelectRadarUsbPort: (UsbPortInfo) -> Unit,
    radarUsbState: RadarUsbUiState,
    onScanRadarUsb: () -> Unit,
) {
    // The AI purifier has a speaker; other devices show what their reported controls name.
    fun has(key: String) = device.type == DeviceType.AIR_PURIFIER || device.auraControls.any { it.key == key }
    // For the air purifier has() is true for every key, so all four audio rows show. For any other
    // type, a row shows only when device.auraControls lists its key, and showAudio is true as soon
    // as one does.
    val showAudio = has(AuraControl.KEY_FIND) || has(AuraControl.KEY_VOLUME) ||
        has(AuraControl.KEY_MUTE) || has(AuraControl.KEY_WAKE_WORD)
    // Returning before the Column means a device that has no audio controls and is not a radar
    // adds no empty card. The caller still places its spacer before this slot.
    if (!showAudio && !device.type.isRadar) return
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (has(AuraControl.KEY_FIND)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.find_device),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // Each press sends onFindDevice again; the button is disabled while enabled is
                // false, so an offline or view-only device cannot be triggered.
                OutlinedButton(onClick = onFindDevice, enabled = enabled) {
                    Text(stringResource(R.string.find_device_action))
                }
            }
        }
        if (has(AuraControl.KEY_MUTE)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.audio_mute),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The switch shows device.audioMuted and ignores the requested value. Every change
                // calls onToggleMute, so the switch flips only after the caller supplies an
                // updated device.
                Switch(checked = device.audioMuted, onCheckedChange = { onToggleMute() }, enabled = enabled)
            }
        }
        if (has(AuraControl.KEY_VOLUME)) {
            // Like the night light, the slider keeps a local draft and sends once per gesture.
            var volume by remember(device.audioVolume) { mutableFloatStateOf(device.audioVolume.toFloat().coerceIn(0f, 100f)) }
            Text(
                "${stringResource(R.string.audio_volume)} ${volume.toInt()}",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Dragging moves only the local volume. onValueChangeFinished sends the truncated,
            // clamped value once; for example, releasing at 63.8 sends 63. Because the draft is
            // keyed on device.audioVolume, a newly reported volume replaces it and moves the
            // thumb.
            Slider(
                value = volume,
                onValueChange = { volume = it },
                onValueChangeFinished = { onSetVolume(volume.toInt().coerceIn(0, 100)) },
                valueRange = 0f..100f,
                enabled = enabled,
            )
        }
        // The wake word is edited in one of two ways: with reported options it is picked from
        // chips, otherwise it is typed into a free text field.
        if (has(AuraControl.KEY_WAKE_WORD)) {
            Text(
                stringResource(R.string.wake_word),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Each chip sends its own word directly, and the selected chip follows
            // device.wakeWord. The click is guarded by enabled as well, so a chip can send only
            // while controls are enabled.
            if (device.wakeWordOptions.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (word in device.wakeWordOptions) {
                        FilterChip(
                            selected = device.wakeWord == word,
                            onClick = { if (enabled) onSetWakeWord(word) },
                            label = { Text(word) },
                            enabled = enabled,
                        )
                    }
                }
            } else {
                // With no reported options any non-blank word is accepted.
                var draft by remember(device.wakeWord) { mutableStateOf(device.wakeWord) }
                // The draft is keyed on device.wakeWord, so a reported change resets the field.
                // Save sends the draft exactly as typed, including surrounding spaces, and stays
                // disabled for blank text such as three spaces.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        enabled = enabled,
                    )
                    TextButton(onClick = { onSetWakeWord(draft) }, enabled = enabled && draft.isNotBlank()) {
                        Text(stringResource(R.string.save))
                    }
                }
            }
        }
        // A radar can take its data from the cloud over MQTT or from USB. Each chip only requests
        // the change, and the selected chip follows device.radarLinkMode once the caller reports
        // it.
        if (device.type.isRadar) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = device.radarLinkMode == RadarLinkMode.MQTT,
                    onClick = { if (enabled) onSetRadarLinkMode(RadarLinkMode.MQTT) },
                    label = { Text(stringResource(R.string.auth_debug_mode_cloud)) },
                    enabled = enabled,
                )
                FilterChip(
                    selected = device.radarLinkMode == RadarLinkMode.USB,
                    onClick = { if (enabled) onSetRadarLinkMode(RadarLinkMode.USB) },
                    label = { Text(stringResource(R.string.provision_usb)) },
                    enabled = enabled,
                )
            }
            // The port picker appears only in USB mode and only while controls are enabled. An
            // offline or view-only radar in USB mode therefore shows just the two chips, with its
            // stored port hidden.
            if (device.radarLinkMode == RadarLinkMode.USB && enabled) {
                UsbPortPicker(
                    selectedKey = device.radarUsbKey,
                    selectedLabel = device.radarUsbLabel,
                    usbState = radarUsbState,
                    onScanUsb = onScanRadarUsb,
                    onSelectUsb = onSelectRadarUsbPort,
                )
            }
        }
    }
}

// Empty callbacks, the state helpers for the sheet, alarm dialog and selected alarm,
// the saving of an alarm draft, and the top bar and content composables of the
// device detail screen.

internal fun noOpIndex(index: Int) {
}

internal fun noOpFile(bytes: ByteArray, extension: String, mimeType: String) {
}

internal fun noOpText(text: String) {
}

internal fun noOpAction() {
}

private fun isAlarmShown(alarm: MutableState<Boolean>): Boolean = alarm.value
private fun setAlarmShown(alarm: MutableState<Boolean>, visible: Boolean) { alarm.value = visible }
private fun isSheetShown(sheet: MutableState<Boolean>): Boolean = sheet.value
private fun setSheetShown(sheet: MutableState<Boolean>, visible: Boolean) { sheet.value = visible }
private fun selectedAlarm(holder: MutableState<DeviceAlarm?>): DeviceAlarm? = holder.value
private fun setSelectedAlarm(holder: MutableState<DeviceAlarm?>, alarm: DeviceAlarm?) { holder.value = alarm }
private fun setReleaseDialogShown(dialog: MutableState<Boolean>, visible: Boolean) { dialog.value = visible }
private fun setFactoryResetDialogShown(dialog: MutableState<Boolean>, visible: Boolean) { dialog.value = visible }
private fun statusColorOf(color: State<Color>): Color = color.value
private fun clearSelectedAlarm(holder: MutableState<DeviceAlarm?>) = setSelectedAlarm(holder, null)

// Updates the alarm when the device already has one with the same id, otherwise adds it.
private fun saveAlarmDraft(
    device: SmartDevice?,
    onAlarmUpdate: (DeviceAlarm) -> Unit,
    onAlarmAdd: (DeviceAlarm) -> Unit,
    alarmDraft: DeviceAlarm,
    selectedAlarm: MutableState<DeviceAlarm?>
) {
    val isExisting = device?.alarms.orEmpty().any { it.id == alarmDraft.id }
    if (isExisting) {
        onAlarmUpdate(alarmDraft)
    } else {
        onAlarmAdd(alarmDraft)
    }
    clearSelectedAlarm(selectedAlarm)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackTopBar(onNavigateBack: () -> Unit) {
    TopAppBar(
        title = {
            Text(text = stringResource(R.string.device_control))
        },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(
                    imageVector = AppIcons.Back,
                    contentDescription = stringResource(R.string.back),
                )
            }
        },
    )
}

/**
 * This runs in the TopAppBar actions row, so the buttons appear from left to right as favorite,
 * then report and alarm, then remove. All flags come precomputed from DeviceDetailScreen, which
 * keeps this composable free of permission logic.
 */
@Composable
private fun RowScope.DeviceDetailTopBarActions(
    device: SmartDevice,
    isPurifier: Boolean,
    showFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onOpenReport: () -> Unit,
    onOpenAlarm: () -> Unit,
    alarmEnabled: Boolean,
    onRemove: () -> Unit
) {
    // Only a device the user manages gets the favorite button.
    if (showFavorite) {
        // While favorited, the icon is filled and tinted with the device type's accent. Otherwise
        // it is outlined and tinted with InkSecondary.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                imageVector = if (device.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = stringResource(R.string.favorite),
                tint = if (device.favorite) device.type.accent else InkSecondary,
            )
        }
    }
    // Non-purifier devices get no report or alarm buttons.
    if (isPurifier) {
        // The report opens the telemetry history of the first purifier metric.
        IconButton(onClick = onOpenReport) {
            Icon(
                imageVector = AppIcons.History,
                contentDescription = stringResource(R.string.telemetry_history),
            )
        }
        // This button opens the editor on a new alarm.
        IconButton(onClick = onOpenAlarm, enabled = alarmEnabled) {
            Icon(
                imageVector = AppIcons.AlarmClock,
                contentDescription = stringResource(R.string.alarm_groups),
            )
        }
    }
    // Every user can remove the device: an owner releases it, a shared user drops the share.
    IconButton(onClick = onRemove) {
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = stringResource(R.string.remove_device),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceTopBar(
    onNavigateBack: () -> Unit,
    isPurifier: Boolean,
    onToggleFavorite: () -> Unit,
    device: SmartDevice,
    showFavorite: Boolean,
    onOpenReport: () -> Unit,
    onOpenAlarm: () -> Unit,
    alarmEnabled: Boolean,
    onRemove: () -> Unit,
) {
    // The title shows device.name through FitSingleLineText. That composable fills the width left
    // between the back button and the actions, so a long name shrinks before it is cut off.
    TopAppBar(
        title = { FitSingleLineText(
            text = device.name,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        ) },
        navigationIcon = {
            IconButton(onClick = onNavigateBack) {
                Icon(AppIcons.Back, contentDescription = stringResource(R.string.back))
            }
        },
        actions = {
            DeviceDetailTopBarActions(
                device = device,
                isPurifier = isPurifier,
                showFavorite = showFavorite,
                onToggleFavorite = onToggleFavorite,
                onOpenReport = onOpenReport,
                onOpenAlarm = onOpenAlarm,
                alarmEnabled = alarmEnabled,
                onRemove = onRemove,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}

@Composable
private fun DeviceContent(
    device: SmartDevice,
    commandNotice: String?,
    canControlDevice: Boolean,
    onTogglePower: () -> Unit,
    isAirPurifier: Boolean,
    isVitalRadar: Boolean,
    isFall: Boolean,
    canOperateDevice: Boolean,
    canManageDevice: Boolean,
    accentState: State<Color>,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit,
    onSetMetric: (Int) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit,
    onToggleAlarm: (String) -> Unit,
    onRemoveAlarm: (String) -> Unit,
    onOpenHistory: (String) -> Unit,
    onAddAlarmClick: () -> Unit,
    onEditAlarm: (DeviceAlarm) -> Unit,
    onFactoryReset: () -> Unit,
    onFindDevice: () -> Unit,
    onSetVolume: (Int) -> Unit,
    onToggleMute: () -> Unit,
    onSetWakeWord: (String) -> Unit,
    onSetRadarLinkMode: (RadarLinkMode) -> Unit,
    onSelectRadarUsbPort: (UsbPortInfo) -> Unit,
    radarUsbState: RadarUsbUiState,
    onScanRadarUsb: () -> Unit,
    paddingValues: PaddingValues
) {
    // Scaffold's padding is applied here so the content starts below the top bar. The extra
    // controls are enabled by online state and control rights only, not by power, so a powered-off
    // device can still be found, muted or switched between link modes. Alarms show for purifiers
    // and smart lights, but the top-bar alarm button exists only for purifiers, so a light reaches
    // the editor only through the alarm panel's callbacks.
    AdaptiveContent(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
    ) {
        // The content lambda's receiver is the BoxScope that DeviceDetailContent extends.
        DeviceDetailContent(
            device = device,
            statusText = commandNotice,
            enabled = canControlDevice,
            canOperate = canOperateDevice,
            onStatusClick = onTogglePower,
            showAirQuality = isAirPurifier,
            onSensorSelected = onOpenHistory,
            showVitalSigns = isVitalRadar,
            showFallSigns = isFall,
            onSetLevel = onSetLevel,
            onSetInstallMode = onSetInstallMode,
            onSetMetric = onSetMetric,
            onToggleNightLight = onToggleNightLight,
            onSetNightLightBrightness = onSetNightLightBrightness,
            supportsAlarms = isAirPurifier || device.type == DeviceType.SMART_LIGHT,
            onAlarmToggle = onToggleAlarm,
            onAlarmDelete = onRemoveAlarm,
            supportsFactoryReset = canManageDevice,
            statusColor = accentState,
            onAddAlarm = onAddAlarmClick,
            onEditAlarm = onEditAlarm,
            onFactoryReset = onFactoryReset,
            extraControls = {
                DeviceExtraControls(
                    device = device,
                    enabled = device.online && canControlDevice,
                    onFindDevice = onFindDevice,
                    onSetVolume = onSetVolume,
                    onToggleMute = onToggleMute,
                    onSetWakeWord = onSetWakeWord,
                    onSetRadarLinkMode = onSetRadarLinkMode,
                    onSelectRadarUsbPort = onSelectRadarUsbPort,
                    radarUsbState = radarUsbState,
                    onScanRadarUsb = onScanRadarUsb,
                )
            },
        )
    }
}

// Scrollable content of the device detail screen, shown inside its adaptive layout.
@Composable
private fun BoxScope.DeviceDetailContent(
    device: SmartDevice,
    statusText: String?,
    enabled: Boolean,
    canOperate: Boolean,
    onStatusClick: () -> Unit,
    showAirQuality: Boolean,
    onSensorSelected: (String) -> Unit,
    showVitalSigns: Boolean,
    showFallSigns: Boolean,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit,
    onSetMetric: (Int) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit,
    supportsAlarms: Boolean,
    onAlarmToggle: (String) -> Unit,
    onAlarmDelete: (String) -> Unit,
    supportsFactoryReset: Boolean,
    statusColor: State<Color>,
    onAddAlarm: () -> Unit,
    onEditAlarm: (DeviceAlarm) -> Unit,
    onFactoryReset: () -> Unit,
    extraControls: @Composable () -> Unit
) {
    // The column scrolls on its own, and its scroll state is remembered in this composition.
    // Sections appear in a fixed order, and each optional section brings its own spacer, so a
    // hidden section leaves no gap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // statusColorOf reads the animated accent during composition, so this content recomposes
        // on every frame of the color animation after a power change.
        DeviceStatusHeader(
            device = device,
            accent = statusColorOf(statusColor),
            commandNotice = statusText,
            canControl = enabled,
            onTogglePower = onStatusClick
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Each sensor panel appears only for the device type that has it and is enabled by power
        // alone. A tapped sensor passes its string to onOpenHistory, which is the same callback
        // the top-bar report button uses.
        if (showAirQuality) {
            // The purifier's main metricValue is handed over as the PM2.5 reading, next to the
            // sensor block.
            AirQualityPanel(
                sensors = device.airSensors,
                enabled = device.poweredOn,
                pm25 = device.metricValue,
                onOpenHistory = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (showVitalSigns) {
            VitalSignsPanel(
                vitals = device.vitalSigns,
                enabled = device.poweredOn,
                onOpenHistory = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (showFallSigns) {
            FallSignsPanel(
                signs = device.fallSigns,
                enabled = device.poweredOn,
                onOpenHistory = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Controls take input only while the device is on, online and controllable; the night
        // light needs only the device online and the screen enabled.
        ControlPanel(
            device = device,
            enabled = canOperate,
            nightLightEnabled = device.online && enabled,
            onSetLevel = onSetLevel,
            onSetInstallMode = onSetInstallMode,
            onSetMetric = onSetMetric,
            onToggleNightLight = onToggleNightLight,
            onSetNightLightBrightness = onSetNightLightBrightness
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The slot lambda is composed here, between ControlPanel and the alarm panel. When
        // DeviceExtraControls returns early, only the spacer above remains.
        extraControls()

        // Alarm editing needs the device online and controllable but not powered on, so alarms can
        // be set up while the device is off.
        if (supportsAlarms) {
            Spacer(modifier = Modifier.height(12.dp))
            AlarmDesignPanel(
                alarms = device.alarms,
                deviceType = device.type,
                enabledDevice = device.online && enabled,
                onAddAlarm = onAddAlarm,
                onEditAlarm = onEditAlarm,
                onToggleAlarm = onAlarmToggle,
                onRemoveAlarm = onAlarmDelete
            )
        }
        // Only a managing user sees this button. It opens the confirmation dialog in
        // DeviceDetailScreen instead of resetting the device directly.
        if (supportsFactoryReset) {
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(
                onClick = onFactoryReset,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.factory_reset))
            }
        }
    }
            }

// Dismiss handler of the release dialog.
private fun dismissReleaseDialog(releaseDialogShown: MutableState<Boolean>) {
    setReleaseDialogShown(releaseDialogShown, false)
}

@Composable
private fun ReleaseDeviceConfirmText(device: SmartDevice) {
    Text(stringResource(R.string.release_device_confirm, device.name))
}

@Composable
private fun ReleaseConfirmButton(
    onConfirm: () -> Unit,
    releaseDialogShown: MutableState<Boolean>
) {
    val releaseDeviceConfirmButtonOnClick = remember(onConfirm) {
        {
            setReleaseDialogShown(releaseDialogShown, false)
            onConfirm()
        }
    }
    TextButton(onClick = releaseDeviceConfirmButtonOnClick) {
                    Text(stringResource(R.string.confirm))
                }
            }
@Composable
private fun ReleaseCancelButton(releaseDialogShown: MutableState<Boolean>) {
    val releaseDeviceCancelButtonOnClick = remember({
        {
            setReleaseDialogShown(releaseDialogShown, false)
        }
    })
    TextButton(onClick = releaseDeviceCancelButtonOnClick) {
                    Text(stringResource(R.string.cancel))
                }
            }

// Dismiss handler of the factory-reset dialog.
private fun dismissFactoryResetDialog(factoryResetShown: MutableState<Boolean>) {
    setFactoryResetDialogShown(factoryResetShown, false)
}

@Composable
private fun FactoryResetConfirmText(device: SmartDevice) {
    Text(stringResource(R.string.factory_reset_confirm, device.name))
}

@Composable
private fun FactoryResetConfirmButton(
    onConfirm: () -> Unit,
    factoryResetShown: MutableState<Boolean>
) {
    val factoryResetDialogConfirmButtonOnClick = remember(onConfirm) {
        {
            setFactoryResetDialogShown(factoryResetShown, false)
            onConfirm()
        }
    }
    TextButton(onClick = factoryResetDialogConfirmButtonOnClick) {
                    Text(stringResource(R.string.confirm))
                }
            }
@Composable
private fun FactoryResetCancelButton(factoryResetShown: MutableState<Boolean>) {
    val factoryResetDialogCancelButtonOnClick = remember({
        {
            setFactoryResetDialogShown(factoryResetShown, false)
        }
    })
    TextButton(onClick = factoryResetDialogCancelButtonOnClick) {
                    Text(stringResource(R.string.cancel))
                }
            }

// The ControlPanel composable lays out the install-mode, level, metric and night-light controls of a device.
@Composable
private fun ControlPanel(
    device: SmartDevice,
    enabled: Boolean,
    nightLightEnabled: Boolean,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit,
    onSetMetric: (Int) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A type whose maxInstallMode is 0 or less gets no install section. Otherwise modes are
        // numbered from 1; for example, a maximum of 3 gives chips 1, 2 and 3, and the chip equal
        // to device.installMode is selected.
        val installMax = device.type.maxInstallMode()
        if (installMax > 0) {
            Text(
                stringResource(R.string.install_mode),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (i in 1..installMax) {
                    // Clicks go through sendInstallModeIfEnabled, and the chip itself is disabled
                    // too, so no mode is sent while the device cannot be operated.
                    FilterChip(
                        selected = device.installMode == i,
                        onClick = { sendInstallModeIfEnabled(enabled, onSetInstallMode, i) },
                        label = { installModeLabel(device, i) },
                        enabled = enabled,
                    )
                }
            }
            // The hint and the example image follow the reported install mode, not a pending
            // choice. Each is omitted when the type returns null for that mode.
            val installHint = device.type.installModeHintRes(device.installMode)
            if (installHint != null) {
                Text(
                    stringResource(installHint),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // 安装位置示例图
            device.type.installModeImageRes(device.installMode)?.let { imgRes ->
                RadarExampleImage(imgRes, stringResource(R.string.install_example))
            }
        }

        Text(
            stringResource(device.type.levelLabelRes()),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Levels run from 1 to the type's maxLevel inclusive. If maxLevel is below 1 the range
            // is empty, and only the title and any hint remain.
            for (i in 1..device.type.maxLevel()) {
                FilterChip(
                    selected = device.level == i,
                    onClick = { sendLevelIfEnabled(enabled, onSetLevel, i) },
                    label = { levelOrDefaultLabel(device, i) },
                    enabled = enabled,
                )
            }
        }
        // The hint depends on the level alone, while the range image below also uses the install
        // mode, so changing the mode can swap the picture at the same level.
        val levelHint = device.type.levelHintRes(device.level)
        if (levelHint != null) {
            Text(
                stringResource(levelHint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 探测范围示例图（按安装位置拿对应图）
        device.type.levelImageRes(device.level, device.installMode)?.let { imgRes ->
            RadarExampleImage(imgRes, stringResource(R.string.range_example))
        }

        // 空气净化器额外提供夜灯开关/亮度
        if (device.type == DeviceType.AIR_PURIFIER) {
            // The night light receives its own enabled flag, which requires only that the device
            // is online and controllable. It therefore stays usable while the purifier is switched
            // off.
            NightLightControl(
                on = device.nightLightOn,
                brightness = device.nightLightBrightness,
                enabled = nightLightEnabled,
                onToggle = onToggleNightLight,
                onBrightnessChange = onSetNightLightBrightness,
            )
        }

        // Radar types get explanatory notes instead of a metric slider: vital and fall radars each
        // get their own hint, and MMWAVE_RADAR gets the legacy hint.
        if (device.type.isVitalRadar) {
            Text(
                stringResource(R.string.radar_vitals_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (device.type.isFallRadar) {
            Text(
                stringResource(R.string.radar_fall_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (device.type == DeviceType.MMWAVE_RADAR) {
            Text(
                stringResource(R.string.radar_legacy_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The metric slider is for types other than radars and the purifier. The when below is
        // used as a value without an else branch, so it must name every DeviceType; that is why
        // the radar and purifier types appear with a range this branch never uses.
        if (!device.type.isRadar && device.type != DeviceType.AIR_PURIFIER) {
            val metricRes = device.type.metricLabelRes()
            Text(
                stringResource(metricRes),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // 上下限随设备类型而定
            val range = when (device.type) {
                DeviceType.AIR_CONDITIONER -> 16f..30f
                DeviceType.SMART_LIGHT, DeviceType.ROBOT_VACUUM -> 0f..100f
                DeviceType.HUMIDIFIER -> 20f..80f
                DeviceType.AIR_PURIFIER, DeviceType.SMART_PLUG,
                DeviceType.MMWAVE_FALL, DeviceType.MMWAVE_VITAL, DeviceType.MMWAVE_RADAR -> 0f..200f
            }
            // The thumb position is clamped into the range, while the text below shows the raw
            // value. For example, an air conditioner reporting 35 places the thumb at 30 but reads
            // 35.
            val cur = device.metricValue.toFloat().coerceIn(range)
            // Unlike the volume and night-light sliders, every movement calls onSetMetric through
            // sliderValueChanged. No local draft is kept, so the thumb moves only when the caller
            // passes back a new metricValue.
            Slider(
                value = cur,
                onValueChange = { sliderValueChanged(onSetMetric, it) },
                enabled = enabled,
                valueRange = range,
            )
            // The suffix tells whether the slider can be used now: adjustable while enabled,
            // otherwise a prompt to turn the device on first.
            Text(
                stringResource(
                    R.string.metric_current,
                    device.metricValue,
                    stringResource(if (enabled) R.string.adjustable else R.string.turn_on_first),
                ),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (device.type.isRadar && !enabled) {
            Text(
                stringResource(R.string.radar_need_power),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A disabled control reports nothing; otherwise the chosen value is sent.
 */
private fun sendInstallModeIfEnabled(enabled: Boolean, onChange: (Int) -> Unit, value: Int) {
    if (enabled) onChange(value)
}

@Composable
private fun installModeLabel(device: SmartDevice, i: Int) {
    Text(stringResource(device.type.installModeOptionRes(i)))
}

private fun sendLevelIfEnabled(enabled: Boolean, onChange: (Int) -> Unit, value: Int) {
    // This follows the same rule as sendInstallModeIfEnabled: a disabled control sends nothing,
    // even if a click reaches it.
    if (enabled) onChange(value)
}

@Composable
private fun levelOrDefaultLabel(device: SmartDevice, i: Int) {
    // The listed types have their own option string for each level. The rest, such as humidifier,
    // plug and vacuum, get a generic numbered label; for example, level 2 formats R.string.level_n
    // with 2.
    Text(
        when (device.type) {
            DeviceType.AIR_PURIFIER,
            DeviceType.AIR_CONDITIONER,
            DeviceType.SMART_LIGHT,
            DeviceType.MMWAVE_FALL,
            DeviceType.MMWAVE_VITAL,
            DeviceType.MMWAVE_RADAR -> stringResource(device.type.levelOptionRes(i))
            else -> stringResource(R.string.level_n, i)
        },
    )
}

private fun sliderValueChanged(onChange: (Int) -> Unit, v: Float) {
    // toInt truncates toward zero, so a slider value of 24.9 sends 24. Every range used here
    // starts at 0 or above, so the value is never negative.
    onChange(v.toInt())
}

/**
 * 单行标题：禁止整段换行；过长则按可用宽度自动缩小字号，保证始终一行显示。
 * 使用 [TextAutoSize.StepBased] 在 [minFontSize, 当前 style 字号] 范围内缩放（为空时上限取 22sp 级）。
 */
@Composable
private fun FitSingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    minFontSize: TextUnit = 12.sp,
) {
    // maxSp is the style's own font size when it has one, otherwise 22.sp. Auto-size steps between
    // minFontSize and this maximum: a short title keeps the full size, and a long one shrinks
    // toward 12.sp by default.
    val maxSp = when {
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> 22.sp
    }
    // fillMaxWidth is always added to the caller's modifier so auto-size has a fixed width to
    // measure against. With softWrap off and one line, the ellipsis appears only when the text
    // does not fit even at minFontSize.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = color,
        fontWeight = fontWeight,
        style = style,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        autoSize = TextAutoSize.StepBased(minFontSize = minFontSize, maxFontSize = maxSp),
    )
}

// Header card with the device art, title, main reading, a status line and the power toggle.
@Composable private fun DeviceStatusHeader(
    device: SmartDevice,
    accent: Color,
    commandNotice: String?,
    canControl: Boolean,
    onTogglePower: () -> Unit
) {
    val isRadarFamily = device.type.isRadar
    val isFallRadar = device.type.isFallRadar
    val isVitalRadar = device.type.isVitalRadar
    // The main reading is picked by priority. A device that is off always shows "--". A fall radar
    // shows fall, then dwell, then presence, otherwise "--". A vital radar shows the heart rate
    // only while someone is present, and any other radar shows "--". Every other type shows
    // metricValue; for example, a powered vital radar with presence and 72 bpm shows 72.
    val primaryMetric = if (!device.poweredOn) {
        "--"
    } else {
        when {
            isFallRadar && device.fallSigns.fall -> stringResource(R.string.radar_fall_detected)
            isFallRadar && device.fallSigns.dwell -> stringResource(R.string.radar_dwell)
            isFallRadar && device.fallSigns.presence -> stringResource(R.string.presence_detected)
            isFallRadar -> "--"
            isVitalRadar && !device.vitalSigns.presence -> "--"
            isVitalRadar -> device.vitalSigns.heartRateBpm.toString()
            isRadarFamily -> "--"
            else -> device.metricValue.toString()
        }
    }
    // The label under the reading changes with the case. A detected fall shows its coordinates
    // truncated to integers, so 1.7 and 2.2 become 1 and 2. An empty room is flagged for vital
    // radars, and legacy radars get their hint. Every other case shows the type's metric label.
    val secondaryLabel = when {
        isFallRadar && device.poweredOn && device.fallSigns.fall ->
            stringResource(R.string.radar_fall_at, device.fallSigns.fallX.toInt(), device.fallSigns.fallY.toInt())
        isVitalRadar && device.poweredOn && !device.vitalSigns.presence ->
            stringResource(R.string.radar_no_presence)
        isRadarFamily && !isVitalRadar && !isFallRadar ->
            stringResource(R.string.radar_legacy_hint)
        else -> stringResource(device.type.metricLabelRes())
    }
    // A third detail line exists only for a powered purifier, showing temperature and humidity, or
    // for a powered vital radar with someone present, showing breath rate, distance and sleep
    // stage. Otherwise it is null and simply left out of the joined line.
    val headerMetricLine: String? = if (device.type == DeviceType.AIR_PURIFIER && device.poweredOn) {
        stringResource(
            R.string.temp_humidity,
            device.airSensors.temperatureC,
            device.airSensors.humidityPercent,
        )
    } else if (isVitalRadar && device.poweredOn && device.vitalSigns.presence) {
        stringResource(
            R.string.radar_breath_line,
            device.vitalSigns.breathRateRpm,
            device.vitalSigns.distanceCm,
            sleepLabel(LocalContext.current, device.vitalSigns.presence, device.vitalSigns.sleepStage),
        )
    } else {
        null
    }
    val noticeLabel = commandNoticeText(commandNotice)
    val freshnessLabel = deviceFreshnessText(device)
    // The power button requires the device to be online and controllable but not powered on, since
    // its job is to turn the device on as well as off.
    val toggleEnabled = device.online && canControl
    val headerIconBackground = if (device.poweredOn) {
        device.type.accent
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // Only the raw states failed and expired color the whole status line red, including the
    // freshness and metric parts joined into it.
    val noticeIsError = commandNotice == "failed" || commandNotice == "expired"

    // The card's gradient starts from the animated accent at 16% opacity, so it fades between the
    // type color and gray in step with the power state.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(accent.copy(alpha = 0.16f), MaterialTheme.colorScheme.surface)
                )
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center
            ) {
                DeviceTypeArt(device.type, Modifier.fillMaxSize())
            }
            Column(modifier = Modifier.weight(1f)) {
                FitSingleLineText(
                    text = deviceTitle(device.type),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.room_online, roomLabel(device.room), connectivityLabel(device.connectivity)),
                    style = MaterialTheme.typography.labelMedium,
                    color = connectivityColor(device.connectivity),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The fixed 44dp art box and 40dp button are measured first, and the rest of the row
            // splits 1 to 0.85 between title and reading. The title column therefore gets about
            // 54% of the remaining width, since 1 / 1.85 ≈ 0.54.
            Column(
                modifier = Modifier.weight(0.85f),
                horizontalAlignment = Alignment.End
            ) {
                FitSingleLineText(
                    text = primaryMetric,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = accent,
                    minFontSize = 14.sp
                )
                Text(
                    text = secondaryLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = InkSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            IconButton(
                onClick = onTogglePower,
                enabled = toggleEnabled,
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(headerIconBackground)
            ) {
                Icon(
                    imageVector = Icons.Filled.PowerSettingsNew,
                    contentDescription = stringResource(R.string.power),
                    tint = if (device.poweredOn) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
        // The freshness, notice and metric parts that are not null are joined with a middle dot.
        // For example, a null notice and metric line leave the freshness text alone, and if all
        // three are null the string is empty and the line is not drawn.
        val headerLine = listOfNotNull(freshnessLabel, noticeLabel, headerMetricLine).joinToString(" · ")
        if (headerLine.isNotEmpty()) {
            Text(
                text = headerLine,
                style = MaterialTheme.typography.labelSmall,
                color = if (noticeIsError) {
                    MaterialTheme.colorScheme.error
                } else {
                    InkSecondary
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun DeviceStatusPowerIcon(device: SmartDevice) {
    Icon(
        Icons.Filled.PowerSettingsNew,
        contentDescription = stringResource(R.string.power),
        modifier = Modifier.size(20.dp),
        tint = if (device.poweredOn) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            InkSecondary
        }
    )
}


// Maps a command state to its notice text; unknown or missing states show no notice.
@Composable
private fun commandNoticeText(state: String?): String? {
    return when (state) {
        "processing" -> stringResource(R.string.command_processing)
        "succeeded" -> stringResource(R.string.command_succeeded)
        "failed" -> stringResource(R.string.command_failed)
        "expired" -> stringResource(R.string.command_expired)
        else -> null
    }
}

@Composable
private fun RadarExampleImage(
    imageRes: Int,
    contentDescription: String
) {
    // The fixed 168dp height with Fit scaling keeps the whole picture visible. When its aspect
    // ratio differs from the box, it is letterboxed on the SurfaceLight background inside the
    // rounded clip.
    Image(
        painter = painterResource(imageRes),
        contentDescription = contentDescription,
        modifier = Modifier
            .fillMaxWidth()
            .height(168.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceLight),
        contentScale = ContentScale.Fit
    )
}

// Night light control: a toggle and a brightness slider.

@Composable
private fun NightLightControl(
    on: Boolean,
    brightness: Int,
    enabled: Boolean,
    onToggle: () -> Unit,
    onBrightnessChange: (Int) -> Unit,
) {
    // dragging is true from the first movement of the slider until the gesture ends, and it stops
    // reported values from overwriting the thumb position.
    var dragging by remember { mutableStateOf(false) }
    // Local slider position: joins the server value whenever there's no drag.
    // Brightness is clamped to 0..100.
    var draft by remember { mutableFloatStateOf(brightness.toFloat().coerceIn(0f, 100f)) }
    // The effect is keyed on brightness, so it runs on first composition and whenever the reported
    // value changes, and it skips the update while a drag is underway. It does not rerun when the
    // drag ends, so if the report stays the same, the draft keeps the dragged value; a report of
    // 150 is drawn as 100.
    LaunchedEffect(brightness) {
        if (!dragging) draft = brightness.toFloat().coerceIn(0f, 100f)
    }
    // The label and percentage show the draft, not the reported value, so they follow the finger
    // during a drag.
    val shownBrightness = draft.toInt().coerceIn(0, 100)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.Lightbulb,
                contentDescription = null,
                tint = if (on && enabled) BrandTeal else InkSecondary,
            )
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.night_light),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (on) stringResource(R.string.night_light_on, shownBrightness)
                    else stringResource(R.string.powered_off),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                )
            }
            // The switch shows the reported on state and ignores the requested value; each change
            // calls onToggle, so it flips only after the caller reports the new state.
            Switch(
                checked = on,
                onCheckedChange = { onToggle() },
                enabled = enabled,
            )
        }

        Text(
            text = stringResource(R.string.brightness_pct, shownBrightness),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // The slider needs the light on as well as enabled. Drag updates stay local, and one
        // clamped integer is sent at the end of the gesture; for example, releasing at 57.6 sends
        // 57.
        Slider(
            value = draft.coerceIn(0f, 100f),
            onValueChange = {
                dragging = true
                draft = it
            },
            valueRange = 0f..100f,
            enabled = enabled && on,
            onValueChangeFinished = {
                dragging = false
                onBrightnessChange(draft.toInt().coerceIn(0, 100))
            },
        )
    }
}

private fun isNightLightDragging(state: MutableState<Boolean>): Boolean = state.value

private fun setNightLightDragging(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun nightLightLevel(state: MutableFloatState): Float = state.floatValue

/**
 * Positional call. onSetLevel, onSetInstallMode and onSetMetric share one type, so the
 * compiler does not check their order against ControlPanel.
 */
@Composable
private fun controlPanelUpdate(
    device: SmartDevice,
    enabled: Boolean,
    nightLightEnabled: Boolean,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit,
    onSetMetric: (Int) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit
) = ControlPanel(device,enabled,nightLightEnabled,onSetLevel,onSetInstallMode,onSetMetric,onToggleNightLight,onSetNightLightBrightness)

/**
 * Arguments are passed by position, so this list must follow DeviceDetailScreen's parameter order.
 * Same-typed neighbours, such as onSetLevel and onSetInstallMode (both (Int) -> Unit), would
 * still compile if swapped.
 */
@Composable
private fun deviceDetailScreenUpdate(
    device: SmartDevice,
    onBack: () -> Unit,
    onTogglePower: () -> Unit,
    onSetLevel: (Int) -> Unit,
    onSetInstallMode: (Int) -> Unit,
    onSetMetric: (Int) -> Unit,
    onToggleFavorite: () -> Unit,
    onAddAlarm: (DeviceAlarm) -> Unit,
    onUpdateAlarm: (DeviceAlarm) -> Unit,
    onToggleAlarm: (String) -> Unit,
    onRemoveAlarm: (String) -> Unit,
    onToggleNightLight: () -> Unit,
    onSetNightLightBrightness: (Int) -> Unit,
    onOpenVoice: () -> Unit,
    onRemove: () -> Unit,
    onFactoryReset: () -> Unit,
    onUploadAlarmSound: (ByteArray, String, String) -> Unit,
    onRemoveAlarmSound: (String) -> Unit,
    onRefreshAlarmSounds: () -> Unit,
    commandNotice: String,
    onOpenHistory: (String) -> Unit
) = DeviceDetailScreen(device,onBack,onTogglePower,onSetLevel,onSetInstallMode,onSetMetric,onToggleFavorite,onAddAlarm,onUpdateAlarm,onToggleAlarm,onRemoveAlarm,onToggleNightLight,onSetNightLightBrightness,onOpenVoice,onRemove,onFactoryReset,onUploadAlarmSound,onRemoveAlarmSound,onRefreshAlarmSounds,commandNotice,onOpenHistory)

private fun onNightLightToggled(
    onToggleNightLight: () -> Unit,
    value: Boolean
) {
    onToggleNightLight()
}

private fun setNightLightLevel(
    state: MutableFloatState,
    value: Float
) {
    state.floatValue = value
}

private fun onNightLightDrag(
    isDraggingState: MutableState<Boolean>,
    sliderState: MutableFloatState,
    value: Float
) {
    setNightLightDragging(isDraggingState, true)
    setNightLightLevel(sliderState, value)
}

// Commits the slider position as a 0..100 level once the drag ends.
private fun onNightLightDragEnd(
    onSetNightLightLevel: (Int) -> Unit,
    isDraggingState: MutableState<Boolean>,
    sliderState: MutableFloatState
) {
    setNightLightDragging(isDraggingState, false)
    onSetNightLightLevel(nightLightLevel(sliderState).toInt().coerceIn(0, 100))
}

@Composable
private fun fitSingleLineTextUpdate(
    text: String,
    modifier: Modifier,
    style: TextStyle,
    minFontSize: TextUnit,
    fontWeight: FontWeight,
    color: Color
) = FitSingleLineText(text,modifier,style,color,fontWeight,minFontSize)

private fun updateDeviceAlarm(
    deviceAlarmState: MutableState<DeviceAlarm>,
    alarm: DeviceAlarm
) { deviceAlarmState.value = alarm }

@Composable
private fun deviceStatusHeaderUpdate(
    device: SmartDevice,
    accent: Color,
    commandNotice: String,
    canControl: Boolean,
    onTogglePower: () -> Unit
) = DeviceStatusHeader(device,accent,commandNotice,canControl,onTogglePower)

private fun deviceColorValue(colorState: State<Color>): Long = colorState.value.value.toLong()

/**
 * on and enabled are both Boolean, so only their position keeps them matched to
 * NightLightControl.
 */
@Composable
private fun nightLightControlUpdate(
    on: Boolean,
    brightness: Int,
    enabled: Boolean,
    onToggle: () -> Unit,
    onBrightnessChange: (Int) -> Unit
) = NightLightControl(on,brightness,enabled,onToggle,onBrightnessChange)

@Composable
private fun radarExampleImageUpdate(
    imageRes: Int,
    contentDescription: String
) = RadarExampleImage(imageRes,contentDescription)
