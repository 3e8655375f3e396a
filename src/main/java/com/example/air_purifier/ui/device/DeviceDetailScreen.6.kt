package com.example.air_purifier.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.i18n.deviceTitle
import com.example.air_purifier.i18n.metricLabelRes
import com.example.air_purifier.i18n.roomLabel
import com.example.air_purifier.i18n.sleepLabel
import com.example.air_purifier.ui.components.DeviceTypeArt
import com.example.air_purifier.ui.components.connectivityColor
import com.example.air_purifier.ui.components.connectivityLabel
import com.example.air_purifier.ui.components.deviceFreshnessText
import com.example.air_purifier.ui.theme.inkSecondary

// Header card with the device art, title, main reading, a status line and the power toggle.
@Composable private fun DeviceStatusHeader(
    device: SmartDevice,
    accent: Color,
    commandNotice: String?,
    canControl: Boolean,
    onTogglePower: () -> Unit
) {
    val isRadarFamily = device.type.isRadar()
    val isFallRadar = device.type.isFallRadar()
    val isVitalRadar = device.type.isVitalRadar()
    // A powered-off device always shows "--", whatever its type or last reading.
    val primaryMetric = if (!device.poweredOn) {
        "--"
    } else {
        // Branch order sets priority: a fall outranks dwell, which outranks presence. A fall radar
        // with none of these set, or a vital radar with no presence, shows "--" instead of a heart
        // rate.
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
    // Fall coordinates are truncated, so 2.9 shows as 2. Radar types that are neither fall nor
    // vital get the hint even when powered off.
    val secondaryLabel = when {
        isFallRadar && device.poweredOn && device.fallSigns.fall ->
            stringResource(R.string.radar_fall_at, device.fallSigns.fallX.toInt(), device.fallSigns.fallY.toInt())
        isVitalRadar && device.poweredOn && !device.vitalSigns.presence ->
            stringResource(R.string.radar_no_presence)
        isRadarFamily && !isVitalRadar && !isFallRadar ->
            stringResource(R.string.radar_legacy_hint)
        else -> stringResource(device.type.metricLabelRes())
    }
    // The extra line appears only for a powered-on purifier, or a vital radar that senses someone.
    // In every other case it stays null and drops out of the joined status line.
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
            LocalContext.current.sleepLabel(device.vitalSigns.presence, device.vitalSigns.sleepStage),
        )
    } else {
        null
    }
    val noticeLabel = commandNoticeText(commandNotice)
    val freshnessLabel = deviceFreshnessText(device)
    // Power can be toggled only while the device is online and the caller allows control. Power
    // state alone does not enable it.
    val toggleEnabled = device.online && canControl
    // This background pairs with the icon tint below. The accent with onPrimary is used when on,
    // and surfaceVariant with onSurfaceVariant when off, so the icon keeps its contrast.
    val headerIconBackground = if (device.poweredOn) {
        device.type.accent
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // Only these two notice values turn the status line red. The colour covers the whole joined
    // line, freshness and metrics included.
    val noticeIsError = commandNotice == "failed" || commandNotice == "expired"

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
                    weight = FontWeight.SemiBold
                )
                Text(
                    text = stringResource(R.string.room_online, roomLabel(device.room), connectivityLabel(device.connectivity)),
                    style = MaterialTheme.typography.labelMedium,
                    color = connectivityColor(device.connectivity),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // With weights of 1 and 0.85, the title column and the metric column share the width
            // left after the art box and the power button, in that ratio.
            Column(
                modifier = Modifier.weight(0.85f),
                horizontalAlignment = Alignment.End
            ) {
                // The text shrinks down to 14.sp so long readings, such as the fall-detected text,
                // stay on one line.
                FitSingleLineText(
                    text = primaryMetric,
                    style = MaterialTheme.typography.headlineSmall,
                    weight = FontWeight.Bold,
                    color = accent,
                    minFontSize = 14.sp
                )
                Text(
                    text = secondaryLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = inkSecondary,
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
                    contentDescription = null,
                    tint = if (device.poweredOn) {
                        MaterialTheme.colorScheme.onPrimary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
        }
        // Null parts are skipped before joining, so two present parts read "A · B". If every part
        // is null, the string is empty and the status row is not drawn.
        val headerLine = listOfNotNull(freshnessLabel, noticeLabel, headerMetricLine).joinToString(" · ")
        if (headerLine.isNotEmpty()) {
            Text(
                text = headerLine,
                style = MaterialTheme.typography.labelSmall,
                color = if (noticeIsError) {
                    MaterialTheme.colorScheme.error
                } else {
                    inkSecondary
                },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
