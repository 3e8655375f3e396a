package com.example.air_purifier.ui.device

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.components.AdaptiveContent
import com.example.air_purifier.ui.theme.inkSecondary

// Empty callbacks, the state helpers for the sheet, alarm dialog and selected alarm,
// the saving of an alarm draft, and the top bar and content composables of the
// device detail screen.

internal fun noOpIndex(index: Int) {
}

/**
 * Ignores all three arguments. Like the other no-op functions here, it can be passed where a
 * handler with this signature is required but nothing should happen.
 */
internal fun noOpFile(bytes: ByteArray, extension: String, mimeType: String) {
}

internal fun noOpText(text: String) {
}

internal fun noOpAction() {
}

/**
 * These helpers only read or write the value of the state they are given. A write recomposes
 * whatever reads that value.
 */
private fun isAlarmShown(alarm: MutableState<Boolean>): Boolean = alarm.value
private fun setAlarmShown(alarm: MutableState<Boolean>, visible: Boolean) { alarm.value = visible }
private fun isSheetShown(sheet: MutableState<Boolean>): Boolean = sheet.value
private fun setSheetShown(sheet: MutableState<Boolean>, visible: Boolean) { sheet.value = visible }
private fun selectedAlarm(holder: MutableState<DeviceAlarm?>): DeviceAlarm? = holder.value
/**
 * Clearing is a set to null, the same call used to select an alarm.
 */
private fun clearSelectedAlarm(holder: MutableState<DeviceAlarm?>) = setSelectedAlarm(holder, null)

// Updates the alarm when the device already has one with the same id, otherwise adds it.
private fun saveAlarmDraft(
    device: SmartDevice?,
    onAlarmUpdate: (DeviceAlarm) -> Unit,
    onAlarmAdd: (DeviceAlarm) -> Unit,
    alarmDraft: DeviceAlarm,
    selectedAlarm: MutableState<DeviceAlarm?>
) {
    // A null device counts as having no alarms, so its draft is always added. A matching id alone
    // routes to update, even if every other field differs.
    val isExisting = device?.alarms.orEmpty().any { it.id == alarmDraft.id }
    if (isExisting) {
        onAlarmUpdate(alarmDraft)
    } else {
        onAlarmAdd(alarmDraft)
    }
    // The selection is cleared on both paths, so no alarm stays selected once a draft is saved.
    clearSelectedAlarm(selectedAlarm)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackTopBar(onNavigateBack: () -> Unit) {
    // A plain bar with a fixed title and a back button, with no actions.
    TopAppBar(
        title = {
            Text(text = stringResource(R.string.device_details))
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

@Composable
private fun RowScope.DeviceDetailTopBarActions(
    device: SmartDevice,
    isPurifier: Boolean,
    onToggleFavorite: () -> Unit,
    showSheet: MutableState<Boolean>,
    showAlarm: MutableState<Boolean>
) {
    // Non-purifier devices get no actions at all: no favorite, report or alarm buttons.
    if (isPurifier) {
        // While favorited, the icon is filled and tinted with the device type's accent. Otherwise
        // it is outlined and tinted with inkSecondary.
        IconButton(onClick = onToggleFavorite) {
            Icon(
                imageVector = if (device.favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                contentDescription = stringResource(R.string.favorite),
                tint = if (device.favorite) device.type.accent else inkSecondary,
            )
        }
        // Remembered so the same click lambda is reused across recompositions. It only ever sets
        // the sheet flag to true and never hides the sheet.
        val openReport = remember { { setSheetShown(showSheet, true) } }
        IconButton(onClick = openReport) {
            Icon(
                imageVector = AppIcons.History,
                contentDescription = stringResource(R.string.air_quality_report),
            )
        }
        // The same pattern as the report button, for the alarm flag. This button only shows the
        // dialog.
        val openAlarm = remember { { setAlarmShown(showAlarm, true) } }
        IconButton(onClick = openAlarm) {
            Icon(
                imageVector = AppIcons.AlarmClock,
                contentDescription = stringResource(R.string.alarm_clock),
            )
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DeviceDetailTopBar(
    onNavigateBack: () -> Unit,
    isPurifier: Boolean,
    onToggleFavorite: () -> Unit,
    device: SmartDevice,
    showSheet: MutableState<Boolean>,
    showAlarm: MutableState<Boolean>,
) {
    // The title is fitted to one line because device names vary in length. The container takes the
    // screen's background color instead of the default.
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
                onToggleFavorite = onToggleFavorite,
                showSheet = showSheet,
                showAlarm = showAlarm,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
        ),
    )
}

@Composable
private fun DeviceDetailContent(
    device: SmartDevice?,
    name: String,
    isOn: Boolean,
    onTogglePower: () -> Unit,
    isLocked: Boolean,
    isPurifier: Boolean,
    onSelectMode: (String) -> Unit,
    isAuto: Boolean,
    isSleep: Boolean,
    onSetFanSpeed: (String) -> Unit,
    onSetTimer: (String) -> Unit,
    onScheduleTimerUntil: (String) -> Unit,
    onOpenAlarmCreate: () -> Unit,
    onAlarmRemove: (String) -> Unit,
    isAlarmEnabled: Boolean,
    onAlarmEdit: (String) -> Unit,
    onAlarmToggle: (String) -> Unit,
    favorite: Boolean,
    alarmState: State<*>,
    showSheet: MutableState<Boolean>,
    showAlarm: MutableState<Boolean>,
    padding: PaddingValues
) {
    // The padding is applied after fillMaxSize, so the content is inset by the given values within
    // the full area.
    AdaptiveContent(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        // The content lambda's receiver is handed on as boxScope.
        detailBody(
            device = device,
            name = name,
            isOn = isOn,
            onTogglePower = onTogglePower,
            isLocked = isLocked,
            isPurifier = isPurifier,
            onSelectMode = onSelectMode,
            isAuto = isAuto,
            isSleep = isSleep,
            onSetFanSpeed = onSetFanSpeed,
            onSetTimer = onSetTimer,
            onScheduleTimerUntil = onScheduleTimerUntil,
            onOpenAlarmCreate = onOpenAlarmCreate,
            onAlarmRemove = onAlarmRemove,
            isAlarmEnabled = isAlarmEnabled,
            onAlarmEdit = onAlarmEdit,
            onAlarmToggle = onAlarmToggle,
            favorite = favorite,
            alarmState = alarmState,
            showSheet = showSheet,
            showAlarm = showAlarm,
            boxScope = this,
        )
    }
}
