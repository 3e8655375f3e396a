/*
 * Turns MQTT and cloud connection states into a localized label and a status colour, then draws
 * each one as a row with a small coloured dot and a text in the same colour. The label and colour
 * functions are `when` expressions with no else branch, so a new state will not compile until it
 * is handled here. Each badge works out its colour once and passes the label into an outer title
 * format string. LinkStatusBadge is the cloud badge with that title string passed in by the
 * caller.
 */
package com.example.air_purifier.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.mqtt.MqttConnectionState
import com.example.air_purifier.net.CloudConnectionState
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.GradePoor
import com.example.air_purifier.ui.theme.OfflineGray
import com.example.air_purifier.ui.theme.OnlineGreen

/**
 * This is composable only because stringResource reads the current resources, so it can only be
 * called during composition.
 */
@Composable
fun mqttStatusLabel(state: MqttConnectionState): String =
    when (state) {
        // Disconnected and Connecting are matched as single values; the other states are matched
        // by type because they are classes.
        MqttConnectionState.Disconnected -> stringResource(R.string.mqtt_disconnected)
        MqttConnectionState.Connecting -> stringResource(R.string.mqtt_connecting)
        is MqttConnectionState.Connected -> stringResource(R.string.mqtt_connected)
        is MqttConnectionState.Failed -> stringResource(R.string.mqtt_failed, state.message)
        is MqttConnectionState.NeedsCustomerService -> stringResource(R.string.mqtt_need_activation)
    }

/**
 * This is a plain function, so it can pick a colour outside composition. Failed and
 * NeedsCustomerService share GradePoor, so only their labels tell them apart.
 */
fun mqttStatusColor(state: MqttConnectionState): Color =
    when (state) {
        MqttConnectionState.Disconnected -> OfflineGray
        MqttConnectionState.Connecting -> BrandOrange
        is MqttConnectionState.Connected -> OnlineGreen
        is MqttConnectionState.Failed, is MqttConnectionState.NeedsCustomerService -> GradePoor
    }

/** APP 链路标签 + 状态文案。 */
@Composable
fun MqttStatusBadge(
    state: MqttConnectionState,
    modifier: Modifier = Modifier,
) {
    // Work the colour out once so the dot and the text always match.
    val color = mqttStatusColor(state)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background so the 8dp fill is drawn as a circle, not a square.
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        // The state label becomes the format argument of mqtt_app_status, so the link title wraps
        // the label.
        Text(
            text = stringResource(R.string.mqtt_app_status, mqttStatusLabel(state)),
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Reuses the mqtt_* strings, so both links show the same wording for the same state. There is no
 * customer-service state here.
 */
@Composable
fun cloudStatusLabel(state: CloudConnectionState): String =
    when (state) {
        CloudConnectionState.Disconnected -> stringResource(R.string.mqtt_disconnected)
        CloudConnectionState.Connecting -> stringResource(R.string.mqtt_connecting)
        is CloudConnectionState.Connected -> stringResource(R.string.mqtt_connected)
        is CloudConnectionState.Failed -> stringResource(R.string.mqtt_failed, state.message)
    }

/**
 * Uses the same colour for each state as mqttStatusColor, so MQTT and cloud badges look alike in
 * the same state.
 */
fun cloudStatusColor(state: CloudConnectionState): Color =
    when (state) {
        CloudConnectionState.Disconnected -> OfflineGray
        CloudConnectionState.Connecting -> BrandOrange
        is CloudConnectionState.Connected -> OnlineGreen
        is CloudConnectionState.Failed -> GradePoor
    }

@Composable
fun CloudStatusBadge(
    state: CloudConnectionState,
    modifier: Modifier = Modifier,
) {
    val color = cloudStatusColor(state)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = stringResource(R.string.cloud_app_status, cloudStatusLabel(state)),
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** 通用链路状态标签。 */
@Composable
fun LinkStatusBadge(
    titleRes: Int,
    state: CloudConnectionState,
    modifier: Modifier = Modifier,
) {
    val color = cloudStatusColor(state)
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        // titleRes must be a string resource that takes one format argument, the label. For
        // example, passing R.string.cloud_app_status shows the same text as CloudStatusBadge.
        Text(
            text = stringResource(titleRes, cloudStatusLabel(state)),
            style = MaterialTheme.typography.labelMedium,
            color = color,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
