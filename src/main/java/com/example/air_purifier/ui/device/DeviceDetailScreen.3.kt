package com.example.air_purifier.ui.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.SmartDevice

// Scrollable content of the device detail screen, shown inside its adaptive layout.
@Composable
private fun BoxScope.DeviceDetailContent(
    device: SmartDevice,
    statusText: String,
    enabled: Boolean,
    onStatusClick: () -> Unit,
    showAirQuality: Boolean,
    compactLayout: Boolean,
    onSensorSelected: (String) -> Unit,
    showVitalSigns: Boolean,
    showFallSigns: Boolean,
    onModeSelected: (String) -> Unit,
    onSpeedSelected: (Int) -> Unit,
    onTimerSelected: (Int) -> Unit,
    onReset: () -> Unit,
    onPowerToggle: (Boolean) -> Unit,
    supportsAlarms: Boolean,
    onAlarmToggle: (DeviceAlarm) -> Unit,
    onAlarmDelete: (DeviceAlarm) -> Unit,
    supportsFactoryReset: Boolean,
    statusColor: State<Color>,
    alarmEditor: MutableState<DeviceAlarm?>,
    factoryResetShown: MutableState<Boolean>
) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header gets enabled without the device.online check that the panels below use.
        DeviceStatusHeader(
            device = device,
            statusColor = statusColorOf(statusColor),
            statusText = statusText,
            enabled = enabled,
            onClick = onStatusClick
        )
        Spacer(modifier = Modifier.height(12.dp))

        // Each optional panel carries its own trailing spacer, so a hidden panel leaves no gap.
        if (showAirQuality) {
            AirQualityPanel(
                sensors = device.airSensors,
                compact = compactLayout,
                fallbackHcho = device.metricValue,
                onSensorSelected = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (showVitalSigns) {
            VitalSignsPanel(
                vitals = device.vitalSigns,
                compact = compactLayout,
                onSensorSelected = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        if (showFallSigns) {
            FallSignsPanel(
                fall = device.fallSigns,
                compact = compactLayout,
                onSensorSelected = onSensorSelected
            )
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Controls take input only while the device is online and the screen is enabled; either
        // being false disables them.
        ControlPanel(
            device = device,
            compactLayout = compactLayout,
            enabled = device.online && enabled,
            onModeSelected = onModeSelected,
            onSpeedSelected = onSpeedSelected,
            onTimerSelected = onTimerSelected,
            onReset = onReset,
            onPowerToggle = onPowerToggle
        )

        // The spacer sits inside the branch, so nothing trails the control panel when alarms are
        // unsupported.
        if (supportsAlarms) {
            Spacer(modifier = Modifier.height(12.dp))
            // Alarm editing follows the same online && enabled rule as the control panel.
            AlarmDesignPanel(
                alarms = device.alarms,
                type = device.type,
                enabled = device.online && enabled,
                onAddAlarm = remember(device) { { setAlarmEditor(alarmEditor, Catalog.newAlarm(device.type)) } },
                onEditAlarm = remember { { alarm: DeviceAlarm -> setAlarmEditor(alarmEditor, alarm) } },
                onToggleAlarm = onAlarmToggle,
                onDeleteAlarm = onAlarmDelete
            )
        }
        if (supportsFactoryReset) {
            // A wider 16dp gap sets the factory-reset button apart from the panels above.
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedButton(
                onClick = remember { { setFactoryResetDialogShown(factoryResetShown, true) } },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.factory_reset_device))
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
    // Keyed on onConfirm so a new confirm callback replaces the remembered click handler.
    val releaseDeviceConfirmButtonOnClick = remember(onConfirm) {
        {
            // The dialog is hidden before onConfirm runs, so it is already closed even if
            // onConfirm throws.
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
    // No keys, so the handler is created once and keeps the first releaseDialogShown state it saw.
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
    // Keyed on onConfirm so a new confirm callback replaces the remembered click handler.
    val factoryResetDialogConfirmButtonOnClick = remember(onConfirm) {
        {
            // The dialog is hidden before onConfirm runs, so it is already closed even if
            // onConfirm throws.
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
    // No keys, so the handler is created once and keeps the first factoryResetShown state it saw.
    val factoryResetDialogCancelButtonOnClick = remember({
        {
            setFactoryResetDialogShown(factoryResetShown, false)
        }
    })
    TextButton(onClick = factoryResetDialogCancelButtonOnClick) {
                    Text(stringResource(R.string.cancel))
                }
            }
