package com.example.air_purifier.ui.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.SmartDevice

private fun nightLightEnabled(state: MutableState<Boolean>): Boolean = state.value

private fun setNightLightEnabled(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun nightLightLevel(state: MutableFloatState): Float = state.floatValue

/**
 * Positional call. onSetFanSpeed, onSetLightColor and onSetLightBrightness share one type, so the
 * compiler does not check their order against ControlPanel.
 */
@Composable
private fun controlPanelUpdate(
    device: SmartDevice,
    alarmFeaturesUnlocked: Boolean,
    alarmTaskRunning: Boolean,
    onSetFanSpeed: (Int) -> Unit,
    onSetLightColor: (Int) -> Unit,
    onSetLightBrightness: (Int) -> Unit,
    onCleanWaterTank: () -> Unit,
    onSetOutletMode: (Boolean) -> Unit
) = ControlPanel(device,alarmFeaturesUnlocked,alarmTaskRunning,onSetFanSpeed,onSetLightColor,onSetLightBrightness,onCleanWaterTank,onSetOutletMode)

/**
 * Arguments are passed by position, so this list must follow DeviceDetailScreen's parameter order.
 * Same-typed neighbours, such as onSetFanSpeed and onSetLightColor (both (Int) -> Unit), would
 * still compile if swapped.
 */
@Composable
private fun deviceDetailScreenUpdate28(
    device: SmartDevice,
    onBack: () -> Unit,
    onTogglePower: () -> Unit,
    onSetWorkMode: (WorkMode) -> Unit,
    onSetFanSpeed: (Int) -> Unit,
    onSetReportedTemperature: (Float) -> Unit,
    onSetNightLightEnabled: () -> Unit,
    onSetNightLightLevel: (Int) -> Unit,
    onSetUseReportedTemperature: (Boolean) -> Unit,
    onSetFaultSimulationEnabled: (Boolean) -> Unit,
    onSetLightColor: (Int) -> Unit,
    onCleanWaterTank: () -> Unit,
    onSetOutletMode: (Boolean) -> Unit,
    onSetOutletTemperature: () -> Unit,
    onSetOutletWorkPeriod: () -> Unit,
    onSaveOutletDisinfection: () -> Unit,
    onAuthenticateManageAccess: (String, String, (Boolean) -> Unit) -> Unit,
    onResetManagePassword: (String) -> Unit,
    onClearManageAuthError: () -> Unit,
    manageAuthError: String,
    onBindAlarmTask: (DeviceAlarm) -> Unit
) = DeviceDetailScreen(device,onBack,onTogglePower,onSetWorkMode,onSetFanSpeed,onSetReportedTemperature,onSetNightLightEnabled,onSetNightLightLevel,onSetUseReportedTemperature,onSetFaultSimulationEnabled,onSetLightColor,onCleanWaterTank,onSetOutletMode,onSetOutletTemperature,onSetOutletWorkPeriod,onSaveOutletDisinfection,onAuthenticateManageAccess,onResetManagePassword,onClearManageAuthError,manageAuthError,onBindAlarmTask)

/**
 * Same positional forwarding as deviceDetailScreenUpdate28; keep this argument list in step with
 * DeviceDetailScreen's parameters.
 */
@Composable
private fun deviceDetailScreenUpdate32(
    device: SmartDevice,
    onBack: () -> Unit,
    onTogglePower: () -> Unit,
    onSetWorkMode: (WorkMode) -> Unit,
    onSetFanSpeed: (Int) -> Unit,
    onSetReportedTemperature: (Float) -> Unit,
    onSetNightLightEnabled: () -> Unit,
    onSetNightLightLevel: (Int) -> Unit,
    onSetUseReportedTemperature: (Boolean) -> Unit,
    onSetFaultSimulationEnabled: (Boolean) -> Unit,
    onSetLightColor: (Int) -> Unit,
    onCleanWaterTank: () -> Unit,
    onSetOutletMode: (Boolean) -> Unit,
    onSetOutletTemperature: () -> Unit,
    onSetOutletWorkPeriod: () -> Unit,
    onSaveOutletDisinfection: () -> Unit,
    onAuthenticateManageAccess: (String, String, (Boolean) -> Unit) -> Unit,
    onResetManagePassword: (String) -> Unit,
    onClearManageAuthError: () -> Unit,
    manageAuthError: String,
    onBindAlarmTask: (DeviceAlarm) -> Unit
) = DeviceDetailScreen(device,onBack,onTogglePower,onSetWorkMode,onSetFanSpeed,onSetReportedTemperature,onSetNightLightEnabled,onSetNightLightLevel,onSetUseReportedTemperature,onSetFaultSimulationEnabled,onSetLightColor,onCleanWaterTank,onSetOutletMode,onSetOutletTemperature,onSetOutletWorkPeriod,onSaveOutletDisinfection,onAuthenticateManageAccess,onResetManagePassword,onClearManageAuthError,manageAuthError,onBindAlarmTask)

/**
 * Same positional forwarding as deviceDetailScreenUpdate28; keep this argument list in step with
 * DeviceDetailScreen's parameters.
 */
@Composable
private fun deviceDetailScreenUpdate70(
    device: SmartDevice,
    onBack: () -> Unit,
    onTogglePower: () -> Unit,
    onSetWorkMode: (WorkMode) -> Unit,
    onSetFanSpeed: (Int) -> Unit,
    onSetReportedTemperature: (Float) -> Unit,
    onSetNightLightEnabled: () -> Unit,
    onSetNightLightLevel: (Int) -> Unit,
    onSetUseReportedTemperature: (Boolean) -> Unit,
    onSetFaultSimulationEnabled: (Boolean) -> Unit,
    onSetLightColor: (Int) -> Unit,
    onCleanWaterTank: () -> Unit,
    onSetOutletMode: (Boolean) -> Unit,
    onSetOutletTemperature: () -> Unit,
    onSetOutletWorkPeriod: () -> Unit,
    onSaveOutletDisinfection: () -> Unit,
    onAuthenticateManageAccess: (String, String, (Boolean) -> Unit) -> Unit,
    onResetManagePassword: (String) -> Unit,
    onClearManageAuthError: () -> Unit,
    manageAuthError: String,
    onBindAlarmTask: (DeviceAlarm) -> Unit
) = DeviceDetailScreen(device,onBack,onTogglePower,onSetWorkMode,onSetFanSpeed,onSetReportedTemperature,onSetNightLightEnabled,onSetNightLightLevel,onSetUseReportedTemperature,onSetFaultSimulationEnabled,onSetLightColor,onCleanWaterTank,onSetOutletMode,onSetOutletTemperature,onSetOutletWorkPeriod,onSaveOutletDisinfection,onAuthenticateManageAccess,onResetManagePassword,onClearManageAuthError,manageAuthError,onBindAlarmTask)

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
    // There is no range check here; the value is clamped only when onNightLightDragEnd commits it.
    state.floatValue = value
}

private fun onNightLightDrag(
    isDraggingState: MutableState<Boolean>,
    sliderState: MutableFloatState,
    value: Float
) {
    // During a drag only local state changes. onSetNightLightLevel is called only when the drag
    // ends, so the slider follows the finger without a callback for every step.
    setNightLightEnabled(isDraggingState, true)
    setNightLightLevel(sliderState, value)
}

// Commits the slider position as a 0..100 level once the drag ends.
private fun onNightLightDragEnd(
    onSetNightLightLevel: (Int) -> Unit,
    isDraggingState: MutableState<Boolean>,
    sliderState: MutableFloatState
) {
    setNightLightEnabled(isDraggingState, false)
    // toInt truncates toward zero before coerceIn clamps. For example, 57.8 gives 57, 120.4 gives
    // 100 and -2.5 gives 0.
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
) = FitSingleLineText(text,modifier,style,minFontSize,fontWeight,color)

private fun updateDeviceAlarm(
    deviceAlarmState: MutableState<DeviceAlarm>,
    alarm: DeviceAlarm
) { deviceAlarmState.value = alarm }

@Composable
private fun deviceStatusHeaderUpdate(
    device: SmartDevice,
    statusColor: Color,
    statusLabel: String,
    showAction: Boolean,
    onAction: () -> Unit
) = DeviceStatusHeader(device,statusColor,statusLabel,showAction,onAction)

/**
 * Color.value is the packed 64-bit ULong, and toLong keeps its bits. Any value above
 * Long.MAX_VALUE, such as an opaque sRGB color, therefore comes out negative.
 */
private fun deviceColorValue(colorState: State<Color>): Long = colorState.value.value.toLong()

/**
 * nightLightEnabled and isActive are both Boolean, so only their position keeps them matched to
 * NightLightControl.
 */
@Composable
private fun nightLightControlUpdate(
    nightLightEnabled: Boolean,
    nightLightLevel: Int,
    isActive: Boolean,
    onToggle: () -> Unit,
    onLevelChange: (Int) -> Unit
) = NightLightControl(nightLightEnabled,nightLightLevel,isActive,onToggle,onLevelChange)

@Composable
private fun radarExampleImageUpdate(
    imageRes: Int,
    contentDescription: String
) = RadarExampleImage(imageRes,contentDescription)
