/*
 * Compose pieces for showing smart devices: DeviceCard draws one owned device with its art, name,
 * a room-and-status line and a round power button, while ProductTypeCard draws a neutral tile for
 * a device type that carries no status. Both cards hold no state and pass taps, long presses and
 * power toggles to the caller's callbacks. The helpers below run a raw connectivity string through
 * AuraTime.normalizeConnectivity to get a localized label or a color. They also turn ISO UTC
 * timestamps into relative-time text, and deviceFreshnessText picks between the state-update time
 * and the last-seen time.
 */
package com.example.air_purifier.ui.components

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.example.air_purifier.R
import com.example.air_purifier.data.AuraTime
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.i18n.categoryRes
import com.example.air_purifier.i18n.descriptionRes
import com.example.air_purifier.i18n.deviceTitle
import com.example.air_purifier.i18n.roomLabel
import com.example.air_purifier.ui.theme.DeviceCardBlue
import com.example.air_purifier.ui.theme.GradeModerate
import com.example.air_purifier.ui.theme.InkSecondary
import com.example.air_purifier.ui.theme.OfflineGray
import com.example.air_purifier.ui.theme.OnlineGreen

/** Aura device card — blue rounded art panel + text + round power button. */
@Composable
fun DeviceCard(
    device: SmartDevice,
    onClick: () -> Unit,
    onTogglePower: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
) {
    // The art counts as on only when the device is both powered and online, so a device last
    // reported as powered on but now offline shows dimmed art.
    val isOn = device.poweredOn && device.online
    // A Box is used so the power button can overlay the text column in the top-end corner.
    // aspectRatio sets the card height from its full width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(Adaptive.DeviceCardAspect)
            .clip(RoundedCornerShape(18.dp))
            .background(DeviceCardBlue)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // The start padding is zero because each child sets its own start inset. The end and
        // bottom padding keep the text clear of the rounded edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 0.dp, top = 8.dp, end = 14.dp, bottom = 12.dp),
        ) {
            // icon fills the vast majority of the card
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // fillMaxSize(0.80f) takes 80% of the weighted box, so the art grows with the
                // card's width while keeping a margin.
                DeviceTypeArt(
                    type = device.type,
                    modifier = Modifier.fillMaxSize(0.80f),
                    contentDescription = deviceTitle(device.type),
                    enabled = isOn,
                    alignment = Alignment.CenterStart,
                )
            }
            Text(
                text = device.name,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 14.dp),
            )
            // The status line is the room, a separator and then one state. "Powered off" is shown
            // whenever poweredOn is false, whatever the connectivity, and the connectivity label
            // is shown otherwise. For example, a powered-down but reachable device in a living
            // room reads "Living room | Powered off".
            Text(
                text = buildString {
                    // buildString is inline, which is why composable calls such as roomLabel and
                    // stringResource can run inside its lambda.
                    append(roomLabel(device.room))
                    append("  |  ")
                    append(
                        if (!device.poweredOn) stringResource(R.string.powered_off)
                        else connectivityLabel(device.connectivity),
                    )
                },
                style = MaterialTheme.typography.bodySmall,
                color = InkSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 14.dp),
            )
        }
        // round power button in the top-end corner
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .zIndex(1f)
                .offset(x = (-20).dp, y = 20.dp)
                .padding(2.dp)
                .size(36.dp)
                .clip(CircleShape)
                .background(if (device.poweredOn) OnlineGreen else Color(0xFFD1D5DB))
                .clickable(enabled = device.online, onClick = onTogglePower),
            contentAlignment = Alignment.Center,
        ) {
            // The button's background and this tint both follow poweredOn alone, not isOn. Its
            // clickable is enabled only while the device is online, so an offline device that was
            // powered on shows a green button that ignores taps.
            Icon(
                Icons.Filled.PowerSettingsNew,
                stringResource(R.string.power),
                modifier = Modifier.size(27.dp),
                tint = if (device.poweredOn) Color.White else InkSecondary,
            )
        }
    }
}

/** Neutral product tile — no connectivity claims. */
@Composable
fun ProductTypeCard(
    type: DeviceType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The art sits on a 48dp rounded square tinted with the type's accent color at 14% alpha.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(type.accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            DeviceTypeArt(
                type = type,
                modifier = Modifier.fillMaxSize(),
                contentDescription = deviceTitle(type),
            )
        }
        // weight(1f) gives the text column all the width left after the art, which lets the
        // single-line ellipsis take effect.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                deviceTitle(type),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Category and description are joined with a middle dot on one line and cut with an
            // ellipsis when too long.
            Text(
                "${stringResource(type.categoryRes())} · ${stringResource(type.descriptionRes())}",
                style = MaterialTheme.typography.bodySmall,
                color = InkSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun connectivityLabel(connectivity: String): String {
    // Any normalized value other than "online" or "unknown", including unrecognized strings, falls
    // through to the offline label.
    return when (AuraTime.normalizeConnectivity(connectivity)) {
        "online" -> stringResource(R.string.online)
        "unknown" -> stringResource(R.string.connectivity_unknown)
        else -> stringResource(R.string.offline)
    }
}

/** Color for a connectivity label. */
fun connectivityColor(connectivity: String): Color {
    // This uses the same three-way mapping as connectivityLabel but is not composable, so it can
    // be called outside composition.
    return when (AuraTime.normalizeConnectivity(connectivity)) {
        "online" -> OnlineGreen
        "unknown" -> GradeModerate
        else -> OfflineGray
    }
}

@Composable
fun deviceFreshnessText(device: SmartDevice): String? {
    val stateUpdated = relativeTime(device.stateUpdatedAt)
    val lastSeen = relativeTime(device.lastSeenAt)
    // The state-update time wins whenever it parses. The last-seen time is used only if the raw,
    // unnormalized connectivity string is not exactly "online". When neither timestamp parses, the
    // result is null and the caller shows nothing.
    return when {
        stateUpdated != null -> stringResource(R.string.state_updated, stateUpdated)
        lastSeen != null && device.connectivity != "online" ->
            stringResource(R.string.last_seen, lastSeen)
        else -> null
    }
}

/**
 * A missing or unparseable timestamp yields the "not synced" text instead of null.
 */
@Composable
fun relativeTimestampLabel(isoUtc: String?): String =
    relativeTime(isoUtc) ?: stringResource(R.string.not_synced)

@Composable
private fun relativeTime(isoUtc: String?): String? {
    // A null or unparseable input returns null here, which lets callers choose their own fallback.
    val millis = AuraTime.parseMillis(isoUtc) ?: return null
    // The span is measured against the clock at composition time with whole-minute resolution, so
    // the text changes only when the caller recomposes.
    return DateUtils.getRelativeTimeSpanString(
        millis,
        System.currentTimeMillis(),
        DateUtils.MINUTE_IN_MILLIS,
    ).toString()
}
