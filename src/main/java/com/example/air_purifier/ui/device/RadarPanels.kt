/*
 * Draws the radar device screen's panels in Jetpack Compose: a vital-signs panel, a
 * fall-monitoring panel and a USB port picker. Both panels build on a private presence banner and
 * a two-by-two grid of tappable metric cards. Each panel combines the enabled switch with the
 * reading's presence bit and shows the "--" placeholder wherever that gate, or a specific alarm
 * bit, is off. Nothing here holds state: every banner, card and port row only forwards a fixed key
 * string or the tapped port to a caller callback. Metric cards hide their grade badge and unit
 * when the value is exactly "--", so callers must use that literal for missing readings.
 */
package com.example.air_purifier.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Accessible
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Cable
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.Hotel
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.FallSigns
import com.example.air_purifier.data.QualityGrade
import com.example.air_purifier.data.UsbPortInfo
import com.example.air_purifier.data.VitalSigns
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.i18n.motionLabelRes
import com.example.air_purifier.i18n.moveStateLabelRes
import com.example.air_purifier.i18n.sleepLabel
import com.example.air_purifier.ui.theme.BrandSky
import com.example.air_purifier.ui.theme.InkSecondary
import com.example.air_purifier.ui.theme.OfflineGray
import com.example.air_purifier.ui.theme.OnlineGreen
import com.example.air_purifier.usb.RadarUsbUiState

/**
 * 生命体征面板：心率/呼吸/运动/距离 + 睡眠阶段/在床状态。
 *
 * 读数仅在开启且检测到有人时显示，否则显示「--」。
 */
@Composable
fun VitalSignsPanel(
    vitals: VitalSigns,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onOpenHistory: (String) -> Unit = {},
) {
    // Gates every reading card. A powered-off device hides readings even when the data still
    // reports presence. For example, enabled=false with presence=true gives present=false, and the
    // heart-rate card shows "--".
    val present = enabled && vitals.presence
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.vitals),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The first matching branch wins, so "powered off" outranks the presence check. Only a
        // present person gets the sleep-stage label joined with the bed state by " · ". For
        // example, enabled with presence and inBed=false gives "<sleep label> · <out-of-bed
        // text>".
        val sleep = when {
            !enabled -> stringResource(R.string.powered_off)
            !vitals.presence -> stringResource(R.string.sleep_none)
            else -> sleepLabel(LocalContext.current, vitals.presence, vitals.sleepStage) +
                " · " +
                stringResource(if (vitals.inBed) R.string.radar_in_bed else R.string.radar_out_bed)
        }
        // Uses the same condition as present, so the banner icon and headline always agree with
        // whether the cards show numbers.
        PresenceBanner(present = enabled && vitals.presence, sleepLabel = sleep, onClick = { onOpenHistory("presence") })
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The grade is passed even when the value is "--". VitalMetricCard hides the badge for
            // the placeholder, so a stale grade never appears next to a missing reading.
            VitalMetricCard(
                title = stringResource(R.string.heart_rate),
                value = if (present) vitals.heartRateBpm.toString() else "--",
                unit = "bpm",
                grade = vitals.heartRateGrade,
                icon = Icons.Outlined.Favorite,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("heartRate") },
            )
            // The breath unit comes from a string resource, unlike the hard-coded "bpm" and "cm".
            // The unit is suppressed together with the value when present is false.
            VitalMetricCard(
                title = stringResource(R.string.breath),
                value = if (present) vitals.breathRateRpm.toString() else "--",
                unit = stringResource(R.string.breath_unit),
                grade = vitals.breathRateGrade,
                icon = Icons.Outlined.MonitorHeart,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("breathRate") },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Has no unit and no grade. The label resource is chosen from the presence bit and
            // motion level and resolved to text only when present is true.
            VitalMetricCard(
                title = stringResource(R.string.motion),
                value = if (present) stringResource(motionLabelRes(vitals.presence, vitals.motionLevel)) else "--",
                icon = Icons.AutoMirrored.Outlined.DirectionsWalk,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("motion") },
            )
            // The distance is shown as the string form of distanceCm with a "cm" unit. It is
            // hidden behind "--" whenever nobody is detected.
            VitalMetricCard(
                title = stringResource(R.string.distance),
                value = if (present) vitals.distanceCm.toString() else "--",
                unit = "cm",
                icon = Icons.Outlined.Straighten,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("distance") },
            )
        }
    }
}

/**
 * 跌倒／异常监测面板：展示跌倒、长时间静止、人在/走动、轨迹与距离。
 */
@Composable
fun FallSignsPanel(
    signs: FallSigns,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onOpenHistory: (String) -> Unit = {},
) {
    // Gates only the motion and distance cards. The fall and dwell cards below use their own bits
    // instead.
    val present = enabled && signs.presence
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = stringResource(R.string.fall_monitor),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // Priority order is powered off, then fall, then dwell, then the move-state label, then no
        // presence. Fall and dwell are checked before presence, so a fall with presence=false
        // still reports the fall here.
        val status = when {
            !enabled -> stringResource(R.string.powered_off)
            signs.fall -> stringResource(R.string.radar_fall_detected)
            signs.dwell -> stringResource(R.string.radar_dwell)
            signs.presence -> stringResource(moveStateLabelRes(signs.moveState))
            else -> stringResource(R.string.sleep_none)
        }
        // The banner ignores the fall bit. With fall=true and presence=false it shows the
        // no-presence icon and headline, with the fall text as its subtitle.
        PresenceBanner(present = enabled && signs.presence, sleepLabel = status, onClick = { onOpenHistory("presence") })
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Needs only enabled plus the fall bit, not presence, so a fall alarm stays visible
            // even when the presence bit has dropped.
            VitalMetricCard(
                title = stringResource(R.string.radar_fall_detected),
                value = if (enabled && signs.fall) stringResource(R.string.radar_card_fall) else "--",
                icon = Icons.Outlined.WarningAmber,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("fall") },
            )
            // Same rule as the fall card. The dwell alarm text shows whenever the device is on and
            // dwell is set, whatever the presence bit.
            VitalMetricCard(
                title = stringResource(R.string.radar_dwell),
                value = if (enabled && signs.dwell) stringResource(R.string.radar_card_dwell) else "--",
                icon = Icons.AutoMirrored.Outlined.Accessible,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("dwell") },
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Motion and distance describe a tracked person, so they stay behind the present gate
            // rather than the alarm bits.
            VitalMetricCard(
                title = stringResource(R.string.motion),
                value = if (present) stringResource(motionLabelRes(signs.presence, signs.motionLevel)) else "--",
                icon = Icons.AutoMirrored.Outlined.DirectionsWalk,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("motion") },
            )
            VitalMetricCard(
                title = stringResource(R.string.distance),
                value = if (present) signs.distanceCm.toString() else "--",
                unit = "cm",
                icon = Icons.Outlined.Straighten,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("distance") },
            )
        }
        // The coordinate line appears when the device is on and either a person is present or a
        // fall is flagged. Fall coordinates take precedence over the live target track.
        if (enabled && (signs.presence || signs.fall)) {
            Text(
                text = if (signs.fall) {
                    // fallX and fallY fill the resource's two format placeholders in that order.
                    stringResource(R.string.radar_fall_at, signs.fallX, signs.fallY)
                } else {
                    // Passes four values in the order X, Y, height, speed, and the resource's
                    // placeholders must follow the same order. This branch runs only when presence
                    // is true and fall is false.
                    stringResource(R.string.radar_target, signs.targetX, signs.targetY, signs.targetH, signs.speed)
                },
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.clickable { onOpenHistory(if (signs.fall) "fall" else "distance") },
            )
        }
    }
}

/**
 * Shared header row for both panels: a round status icon beside a headline and a subtitle. present
 * switches the icon between person and bed, the tint between online green and offline gray, and
 * the headline resource. The whole row is one click target, and sleepLabel is shown exactly as the
 * caller formats it.
 */
@Composable
private fun PresenceBanner(
    present: Boolean,
    sleepLabel: String,
    onClick: () -> Unit = {},
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The disc reuses the icon's colour at 16% alpha, so the background tint always matches
        // the present state.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(
                    (if (present) OnlineGreen else OfflineGray).copy(alpha = 0.16f),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = if (present) Icons.Outlined.Person else Icons.Outlined.Hotel,
                contentDescription = null,
                tint = if (present) OnlineGreen else OfflineGray,
            )
        }
        // The weight lets the text column take the remaining width after the fixed 40dp icon.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(if (present) R.string.presence_detected else R.string.radar_no_presence),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = sleepLabel,
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * One tile of a panel grid: an icon and title row, then a large value with an optional smaller
 * unit. Panels pass Modifier.weight(1f) so two tiles split a row evenly. An empty unit and a null
 * grade are the defaults that turn those parts off.
 */
@Composable
private fun VitalMetricCard(
    title: String,
    value: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    unit: String = "",
    grade: QualityGrade? = null,
    onClick: () -> Unit = {},
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The badge is added to this same row, so title and badge share one line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = BrandSky,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = InkSecondary,
            )
            // 有有效数值且给了 grade 才显示徽章；"--" 占位不显示。
            if (grade != null && value != "--") {
                // Absorbs the free width of the title row so the badge sits at the far right edge.
                // It is added only when the badge is.
                Spacer(Modifier.weight(1f))
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(grade.color.copy(alpha = 0.18f))
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                ) {
                    Text(
                        text = stringResource(grade.labelRes()),
                        style = MaterialTheme.typography.labelMedium,
                        color = grade.color,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // Bottom alignment rests the small unit on the baseline area of the large value, and the
        // unit's 3dp bottom padding lifts it slightly.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Omitted when the unit is blank, as on the motion, fall and dwell cards, or when the
            // value is the placeholder. The leading space in the text keeps it apart from the
            // number.
            if (unit.isNotBlank() && value != "--") {
                Text(
                    text = " $unit",
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
    }
}

/**
 * Shows the current USB selection and status message with a scan button, then lists usbState.ports
 * as selectable rows. It never changes the selection itself: the caller must handle onSelectUsb
 * and pass back a new selectedKey and label for the highlight to move.
 */
@Composable
fun UsbPortPicker(
    selectedKey: String,
    selectedLabel: String,
    usbState: RadarUsbUiState,
    onScanUsb: () -> Unit,
    onSelectUsb: (UsbPortInfo) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = if (selectedLabel.isNotBlank()) {
                        stringResource(R.string.usb_current, selectedLabel)
                    } else {
                        stringResource(R.string.usb_not_selected)
                    },
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The status message from the USB state is shown as-is, beneath the selection
                // line.
                Text(
                    text = usbState.message,
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(onClick = onScanUsb) {
                Text(stringResource(R.string.scan_usb))
            }
        }

        // An empty port list renders only the header row. Selection is matched by key, so every
        // port sharing selectedKey is highlighted.
        usbState.ports.forEach { port ->
            val selected = port.key == selectedKey
            // The selected row gets a sky tint at 12% alpha, and other rows get a surface-variant
            // tint at 45%. Tapping any row, including the selected one, calls onSelectUsb again.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        if (selected) {
                            BrandSky.copy(alpha = 0.12f)
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                        },
                    )
                    .clickable { onSelectUsb(port) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Cable,
                    contentDescription = null,
                    tint = if (selected) BrandSky else InkSecondary,
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = port.label,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = port.deviceName,
                        color = InkSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Only selected rows carry a status tag. It reads "receiving" when
                // usbState.connectedKey equals this port's key, otherwise "selected". For example,
                // selecting port A while connectedKey is B shows "selected" on A.
                if (selected) {
                    Text(
                        text = stringResource(
                            if (usbState.connectedKey == port.key) R.string.usb_receiving else R.string.usb_selected,
                        ),
                        color = BrandSky,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
