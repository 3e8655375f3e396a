/*
 * Compose UI for a device screen with two cards: one shows five air readings with quality badges,
 * and the other lists scheduled alarms with add, edit, toggle and delete controls. Both panels are
 * stateless; they draw whatever sensors, alarms and flags the caller passes and report taps only
 * through their lambdas, so a change appears only after the caller supplies new parameters.
 * AirQualityPanel builds each reading with AirMetricCard, which puts a GradeBadge beside the
 * title. AlarmDesignPanel sorts the alarms and renders each with AlarmListItem, which adds MiniTag
 * chips. The device-level enabled flags either replace readings with a placeholder or disable the
 * alarm controls.
 */
package com.example.air_purifier.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccessAlarm
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.Co2
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.Thermostat
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import com.example.air_purifier.data.AirSensors
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.QualityGrade
import com.example.air_purifier.i18n.daysText
import com.example.air_purifier.i18n.featureSummary
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.i18n.purifierModeRes
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * Renders the air-quality card; when enabled is false every reading shows "--", but the cards and
 * their history taps stay active because clickable is not gated by enabled.
 */
@Composable
fun AirQualityPanel(
    sensors: AirSensors,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    pm25: Int = 0,
    onOpenHistory: (String) -> Unit = {}
) {
    // The order is clip, then background, then padding, so the surface colour fills the rounded
    // shape and the 18dp padding sits inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = stringResource(R.string.air_env),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )

        // PM2.5 comes from the separate pm25 parameter, not from sensors, and its grade is
        // computed here with AirSensors.pm25Grade; a caller that omits pm25 gets the grade for 0.
        AirMetricCard(
            title = stringResource(R.string.metric_pm25),
            value = if (enabled) pm25.toString() else "--",
            grade = AirSensors.pm25Grade(pm25),
            icon = Icons.Outlined.Air,
            modifier = Modifier.fillMaxWidth(),
            unit = "μg/m³",
            onClick = { onOpenHistory("pm25") }
        )

        // Both cards take weight(1f), so they split the row's width evenly after the 10dp gap; Top
        // alignment keeps their headers level if one card grows taller.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The unit is baked into the value, so no unit argument is passed; for example, 21.46
            // formats as "21.5℃" using the default locale, which may render a comma as the decimal
            // separator.
            AirMetricCard(
                title = stringResource(R.string.temperature),
                value = if (enabled) "%.1f℃".format(sensors.temperatureC) else "--",
                grade = sensors.temperatureGrade,
                icon = Icons.Outlined.Thermostat,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("temperature") }
            )
            // The percent sign is part of the value text, so the card gets no separate unit
            // suffix.
            AirMetricCard(
                title = stringResource(R.string.humidity),
                value = if (enabled) "${sensors.humidityPercent}%" else "--",
                grade = sensors.humidityGrade,
                icon = Icons.Outlined.WaterDrop,
                modifier = Modifier.weight(1f),
                onClick = { onOpenHistory("humidity") }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The key strings passed to onOpenHistory ("tvoc" here, "co2", "hcho" and the others)
            // are the only thing that tells the history handler which metric was tapped.
            AirMetricCard(
                title = stringResource(R.string.tvoc),
                value = if (enabled) sensors.tvocUgM3.toString() else "--",
                grade = sensors.tvocGrade,
                icon = Icons.Outlined.Science,
                modifier = Modifier.weight(1f),
                unit = "μg/m³",
                onClick = { onOpenHistory("tvoc") }
            )
            AirMetricCard(
                title = stringResource(R.string.co2),
                value = if (enabled) sensors.co2Ppm.toString() else "--",
                grade = sensors.co2Grade,
                icon = Icons.Outlined.Co2,
                modifier = Modifier.weight(1f),
                unit = "ppm",
                onClick = { onOpenHistory("co2") }
            )
        }

        // Formaldehyde spans the full width like PM2.5 and reports under the key "hcho".
        AirMetricCard(
            title = stringResource(R.string.formaldehyde),
            value = if (enabled) sensors.hchoUgM3.toString() else "--",
            grade = sensors.hchoGrade,
            icon = Icons.Outlined.Science,
            modifier = Modifier.fillMaxWidth(),
            unit = "μg/m³",
            onClick = { onOpenHistory("hcho") }
        )
    }
}

/**
 * Draws one tappable metric tile: an icon, title and grade badge on top, and the value with an
 * optional unit below; the badge is drawn from grade whatever the value text is.
 */
@Composable
private fun AirMetricCard(
    title: String,
    value: String,
    grade: QualityGrade,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    unit: String = "",
    onClick: () -> Unit = {}
) {
    // clickable comes after clip and before padding, so the touch area and ripple cover the whole
    // rounded tile, including its padding.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = BrandTeal
            )
            Spacer(Modifier.size(6.dp))
            Text(
                text = title,
                color = InkSecondary,
                style = MaterialTheme.typography.labelLarge
            )
            // The weighted spacer takes the leftover width and pushes the grade badge to the right
            // edge of the header row.
            Spacer(Modifier.weight(1f))
            GradeBadge(grade)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = value,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The unit is hidden both when it is blank and when the value is the "--" placeholder,
            // so a disabled card reads "--" rather than "-- ppm"; this relies on the panel using
            // exactly that placeholder string.
            if (unit.isNotBlank() && value != "--") {
                Text(
                    text = " $unit",
                    modifier = Modifier.padding(bottom = 3.dp),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Pill label for a quality grade; it uses the grade colour at full strength for the text and at
 * 18% alpha for the background, and takes the localized text from labelRes.
 */
@Composable
private fun GradeBadge(grade: QualityGrade) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(grade.color.copy(alpha = 0.18f))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(
            text = stringResource(grade.labelRes()),
            color = grade.color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Renders the alarm card, with a header showing counts and an Add button, followed by one item per
 * alarm; an empty list shows only the header.
 */
@Composable
fun AlarmDesignPanel(
    alarms: List<DeviceAlarm>,
    deviceType: DeviceType,
    enabledDevice: Boolean,
    onAddAlarm: () -> Unit,
    onEditAlarm: (DeviceAlarm) -> Unit,
    onToggleAlarm: (String) -> Unit,
    onRemoveAlarm: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Adding stops at Catalog.MAX_ALARMS (8), the same cap the summary string shows.
    val addEnabled = enabledDevice && alarms.size < Catalog.MAX_ALARMS
    // Counts only switched-on alarms; for example, three alarms with two enabled give 2 here and 3
    // for alarms.size.
    val enabledCount = alarms.count { it.enabled }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.AccessAlarm, contentDescription = null, tint = BrandTeal)
            Spacer(Modifier.size(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.alarm_groups),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The summary resource takes three arguments in this order: enabled count, total
                // count, and the cap.
                Text(
                    text = stringResource(R.string.alarm_groups_summary, enabledCount, alarms.size, Catalog.MAX_ALARMS),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The button is disabled rather than hidden, so it stays visible when the device is
            // off or the list has reached the cap.
            TextButton(onClick = onAddAlarm, enabled = addEnabled) {
                Icon(Icons.Outlined.Add, contentDescription = null)
                Spacer(Modifier.size(6.dp))
                Text(stringResource(R.string.add))
            }
        }

        if (alarms.isNotEmpty()) {
            // sortedWith returns a new list ordered by hour and then minute, so 7:30, 6:45, 7:05
            // display as 6:45, 7:05, 7:30; the sort is stable, so alarms with equal times keep the
            // caller's order. Toggle and remove report only the id, while edit passes the whole
            // alarm.
            alarms
                .sortedWith(compareBy(DeviceAlarm::hour, DeviceAlarm::minute))
                .forEach { alarm ->
                    AlarmListItem(
                        alarm = alarm,
                        deviceType = deviceType,
                        enabledDevice = enabledDevice,
                        onToggle = { onToggleAlarm(alarm.id) },
                        onEdit = { onEditAlarm(alarm) },
                        onDelete = { onRemoveAlarm(alarm.id) }
                    )
                }
        }
    }
}

/**
 * One alarm row: the time and label, delete and on/off controls, a text line for days and
 * features, and chips for sound, purifier and light settings.
 */
@Composable
private fun AlarmListItem(
    alarm: DeviceAlarm,
    deviceType: DeviceType,
    enabledDevice: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Tapping anywhere on the row opens the editor, but only while the device is enabled; the
    // delete button and the switch are gated by the same flag.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .clickable(enabled = enabledDevice, onClick = onEdit)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The time is teal when the alarm is on and grey when it is off, so the colour
                // mirrors the switch state.
                Text(
                    text = alarm.timeText(),
                    fontWeight = FontWeight.Bold,
                    color = if (alarm.enabled) BrandTeal else InkSecondary,
                    style = MaterialTheme.typography.headlineSmall
                )
                // The label line is omitted for blank labels, so an unnamed alarm shows only its
                // time.
                if (alarm.label.isNotBlank()) {
                    Text(
                        text = alarm.label,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            IconButton(onClick = onDelete, enabled = enabledDevice) {
                Icon(Icons.Outlined.Delete, contentDescription = stringResource(R.string.delete))
            }
            // The new checked value is ignored and onToggle is called instead; the switch keeps
            // showing alarm.enabled until the caller passes an updated alarm.
            Switch(
                checked = alarm.enabled,
                onCheckedChange = { onToggle() },
                enabled = enabledDevice
            )
        }

        // Joins the days text and the device-specific feature summary with a middle dot; both are
        // built from the current context, so they follow the app's locale resources.
        Text(
            text = "${alarm.daysText(LocalContext.current)} · ${alarm.featureSummary(LocalContext.current, deviceType)}",
            modifier = Modifier.fillMaxWidth(),
            color = InkSecondary,
            style = MaterialTheme.typography.bodySmall
        )

        // FlowRow wraps the chips onto extra lines when they don't fit, with 8dp between chips and
        // 6dp between lines.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The sound chip always appears, switching between a bell icon and a muted icon with
            // matching text.
            MiniTag(
                if (alarm.soundEnabled) Icons.Outlined.Notifications else Icons.Outlined.NotificationsOff,
                stringResource(if (alarm.soundEnabled) R.string.alarm_sound else R.string.alarm_muted)
            )
            // The purifier-mode chip appears only on air purifiers, and only when the alarm turns
            // the purifier on.
            if (deviceType == DeviceType.AIR_PURIFIER && alarm.purifierEnabled) {
                MiniTag(
                    Icons.Outlined.Air,
                    stringResource(purifierModeRes(alarm.purifierMode))
                )
            }
            // The light chip can appear for any device type; smart lights use the lamp wording and
            // other devices use the night-light wording, and either string is formatted with the
            // brightness value.
            if (alarm.nightLightEnabled) {
                MiniTag(
                    Icons.Outlined.Lightbulb,
                    stringResource(
                        if (deviceType == DeviceType.SMART_LIGHT) R.string.lamp_on_pct else R.string.night_on_pct,
                        alarm.nightLightBrightness
                    )
                )
            }
        }
    }
}

/**
 * Small teal chip with a 14dp icon and label text on a teal background at 12% alpha, used for each
 * alarm setting.
 */
@Composable
private fun MiniTag(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(BrandTeal.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = BrandTeal)
        Text(text, color = BrandTeal, style = MaterialTheme.typography.labelSmall)
    }
}
