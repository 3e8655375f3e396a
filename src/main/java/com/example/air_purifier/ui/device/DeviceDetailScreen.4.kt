package com.example.air_purifier.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.i18n.installModeHintRes
import com.example.air_purifier.i18n.installModeImageRes
import com.example.air_purifier.i18n.levelHintRes
import com.example.air_purifier.i18n.levelImageRes
import com.example.air_purifier.i18n.levelLabelRes
import com.example.air_purifier.i18n.metricLabelRes
import com.example.air_purifier.ui.theme.inkSecondary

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
        val installMax = device.type.maxInstallMode()
        // A maximum of zero or less hides the whole install-mode block, including its hint and
        // example image.
        if (installMax > 0) {
            Text(
                stringResource(R.string.install_mode),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Modes are numbered from 1, so a chip is selected only when installMode lies in
                // 1..installMax.
                for (i in 1..installMax) {
                    FilterChip(
                        selected = device.installMode == i,
                        onClick = { installModeChipClick(enabled, onSetInstallMode, i) },
                        label = { installModeChipLabel(device, i) },
                        enabled = enabled,
                    )
                }
            }
            // The hint follows the current installMode. When there is no resource for that mode,
            // no text is drawn.
            val installHint = installModeHintRes(device.type, device.installMode)
            if (installHint != null) {
                Text(
                    stringResource(installHint),
                    color = inkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // 安装位置示例图
            installModeImageRes(device.type, device.installMode)?.let { imgRes ->
                RadarExampleImage(imgRes, stringResource(R.string.install_example))
            }
        }

        Text(
            stringResource(levelLabelRes(device.type)),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The level title is always shown, but if maxLevel() is below 1 the range is empty and
            // no chips appear.
            for (i in 1..device.type.maxLevel()) {
                FilterChip(
                    selected = device.level == i,
                    onClick = { levelChipClick(enabled, onSetLevel, i) },
                    label = { levelChipLabel(device, i) },
                    enabled = enabled,
                )
            }
        }
        val levelHint = levelHintRes(device.type, device.level)
        if (levelHint != null) {
            Text(
                stringResource(levelHint),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 探测范围示例图（按安装位置拿对应图）
        levelImageRes(device.type, device.level, device.installMode)?.let { imgRes ->
            RadarExampleImage(imgRes, stringResource(R.string.range_example))
        }

        // 空气净化器额外提供夜灯开关/亮度
        if (device.type == DeviceType.AIR_PURIFIER) {
            NightLightControl(
                isOn = device.nightLightOn,
                brightness = device.nightLightBrightness,
                enabled = nightLightEnabled,
                onToggle = onToggleNightLight,
                onSetBrightness = onSetNightLightBrightness,
            )
        }

        // Each radar hint is checked on its own, so a type matching more than one check shows
        // every matching hint.
        if (device.type.isVitalRadar()) {
            Text(
                stringResource(R.string.radar_vitals_hint),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (device.type.isFallRadar()) {
            Text(
                stringResource(R.string.radar_fall_hint),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (device.type == DeviceType.MMWAVE_RADAR) {
            Text(
                stringResource(R.string.radar_legacy_hint),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Radars and the air purifier get no metric slider. A radar that is not enabled gets the
        // power hint instead, and an enabled radar shows neither.
        if (!device.type.isRadar() && device.type != DeviceType.AIR_PURIFIER) {
            val metricRes = metricLabelRes(device.type)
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
            // The slider needs a value inside its range, so an out-of-range metricValue is clamped
            // for display only: an air conditioner reporting 10 shows the thumb at 16.
            val cur = device.metricValue.toFloat().coerceIn(range)
            Slider(
                value = cur,
                onValueChange = { metricSliderChange(onSetMetric, it) },
                enabled = enabled,
                valueRange = range,
            )
            // This line shows the raw metricValue, not the clamped one, so it can differ from the
            // slider position.
            Text(
                stringResource(
                    R.string.metric_current,
                    device.metricValue,
                    stringResource(if (enabled) R.string.adjustable else R.string.turn_on_first),
                ),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (device.type.isRadar() && !enabled) {
            Text(
                stringResource(R.string.radar_need_power),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
