/*
 * Builds a debug screen as a scrolling list of three cards: a mock-device toggle, PM2.5 sliders
 * for each purifier, and a connection diagnostics card. Each card reads AirPurifierApp from the
 * application context and collects its StateFlows with collectAsStateWithLifecycle, so the cards
 * recompose when device lists, link states or comm logs emit. User actions write back through
 * app.devices setters, shared preferences, the clipboard and AppCommLog's capture switch. Endpoint
 * values, session lines and local OTA details are snapshots taken on first composition and re-read
 * only by the refresh or save buttons. Small helper composables at the end give every card, title
 * and line the same styling.
 */
package com.example.air_purifier.ui.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.mqtt.OtaClient
import com.example.air_purifier.mqtt.formatDebugReport
import com.example.air_purifier.mqtt.line
import com.example.air_purifier.mqtt.lines
import com.example.air_purifier.net.AppCommDirection
import com.example.air_purifier.net.AppCommEvent
import com.example.air_purifier.net.AppCommLog
import com.example.air_purifier.net.AppLinkStatus
import com.example.air_purifier.net.AuraEndpoints
import com.example.air_purifier.net.AuraSessionStore
import com.example.air_purifier.net.CloudConnectionState
import com.example.air_purifier.ui.components.LinkStatusBadge
import com.example.air_purifier.ui.components.MqttStatusBadge
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.BrandSky
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * Wraps the three debug cards in a Scaffold whose top bar back arrow only invokes onBack;
 * navigation is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DebugScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    Scaffold(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.debug_info)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each section is one LazyColumn item, so a card is composed whole and the item order
            // here is the on-screen order.
            item { DebugMockDevicesSection() }
            item { DebugPm25Section() }
            item { DebugInfoSection() }
        }
    }
}

@Composable
private fun DebugMockDevicesSection() {
    // When the application object is not AirPurifierApp, the section returns early and no card is
    // drawn at all.
    val app = LocalContext.current.applicationContext as? AirPurifierApp ?: return
    // The switch holds no local state: it shows whatever mockDevicesEnabled last emitted, so a
    // toggle only appears to move once setMockDevicesEnabled causes a new emission.
    val enabled by app.devices.mockDevicesEnabled.collectAsStateWithLifecycle()
    DebugCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.debug_mock_devices), fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.debug_mock_devices_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Switch(
                checked = enabled,
                onCheckedChange = { app.devices.setMockDevicesEnabled(it) },
            )
        }
    }
}

@Composable
private fun DebugPm25Section() {
    val app = LocalContext.current.applicationContext as? AirPurifierApp ?: return
    val devices by app.devices.devices.collectAsStateWithLifecycle()
    // Only AIR_PURIFIER devices get sliders; the filter runs again on every recomposition from the
    // latest devices list.
    val purifiers = devices.filter { it.type == DeviceType.AIR_PURIFIER }
    DebugCard {
        Text(stringResource(R.string.debug_pm25), fontWeight = FontWeight.SemiBold)
        Text(
            stringResource(R.string.debug_pm25_hint),
            style = MaterialTheme.typography.bodySmall,
            color = InkSecondary,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        )
        // With no purifiers, a single placeholder line replaces the sliders.
        if (purifiers.isEmpty()) {
            DebugPlainLine(stringResource(R.string.debug_pm25_empty))
        } else {
            // Each slider commits through setMetric with that device's id, so a release writes one
            // value for one device.
            purifiers.forEach { device ->
                DebugPm25Slider(device.name, device.metricValue) { value ->
                    app.devices.setMetric(device.id, value)
                }
            }
        }
    }
}

/**
 * Keeps a local float draft so dragging moves the thumb and label without calling onCommit every
 * frame; one integer in 0..150 is committed only when the drag finishes.
 */
@Composable
private fun DebugPm25Slider(name: String, value: Int, onCommit: (Int) -> Unit) {
    val dragging = remember { mutableStateOf(false) }
    // The initial draft is clamped into the slider range, so an incoming value of 180 shows as 150
    // and -5 shows as 0.
    val draft = remember { mutableFloatStateOf(value.toFloat().coerceIn(0f, 150f)) }
    // Follow external value changes only while the user is not dragging
    LaunchedEffect(value) {
        // The effect restarts whenever value changes; an update that arrives mid-drag is ignored,
        // and the value committed on release replaces it.
        if (!dragging.value) draft.floatValue = value.toFloat().coerceIn(0f, 150f)
    }
    // The label truncates toward zero, so a draft of 87.6 reads as 87, matching what a release at
    // that point would commit.
    Text(
        "$name  ${draft.floatValue.toInt().coerceIn(0, 150)}",
        style = MaterialTheme.typography.bodySmall,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 8.dp),
    )
    // The first onValueChange sets dragging, and onValueChangeFinished clears it before
    // committing; for example, releasing at 42.9 calls onCommit(42).
    Slider(
        value = draft.floatValue.coerceIn(0f, 150f),
        onValueChange = { dragging.value = true; draft.floatValue = it },
        valueRange = 0f..150f,
        onValueChangeFinished = {
            dragging.value = false
            onCommit(draft.floatValue.toInt().coerceIn(0, 150))
        },
    )
}

/**
 * Shows HTTPS, WebSocket, MQTT/OTA and session diagnostics, lets the API base and bootstrap value
 * be edited and saved, and lists captured comm events in three lanes.
 */
@Composable
private fun DebugInfoSection() {
    val context = LocalContext.current
    // Unlike the other sections, a missing AirPurifierApp still draws a card, with a fixed
    // message, before returning.
    val app = context.applicationContext as? AirPurifierApp ?: run {
        DebugCard { Text("App not ready") }
        return
    }
    val apiState by app.appApi.connectionState.collectAsStateWithLifecycle()
    val wsState by AppLinkStatus.ws.collectAsStateWithLifecycle()
    val events by AppCommLog.events.collectAsStateWithLifecycle()
    val captureEnabled by AppCommLog.captureEnabled.collectAsStateWithLifecycle()
    val mqttState by app.mqtt.state.collectAsStateWithLifecycle()
    val mqttEvents by app.mqtt.mqttEvents.collectAsStateWithLifecycle()
    val ota by app.mqtt.otaDebug.collectAsStateWithLifecycle()
    // The store and the snapshot states are remembered, so they survive recomposition but are not
    // refreshed by any flow; debugLines and local change only through the refresh button.
    val store = remember { AuraSessionStore(context) }
    var debugLines by remember { mutableStateOf(store.debugLines()) }
    var local by remember { mutableStateOf(OtaClient.localDebug(context)) }

    // These three values feed both the text fields and the displayed lines, so unsaved edits to
    // apiBase show up immediately in the HTTPS group.
    var apiBase by remember { mutableStateOf(AuraEndpoints.apiBase(context)) }
    var bootstrap by remember { mutableStateOf(AuraEndpoints.bootstrapBearer(context)) }
    var wsUrl by remember { mutableStateOf(AuraEndpoints.voiceWsUrl(context)) }

    DebugCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.BugReport, contentDescription = null, tint = BrandOrange)
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.debug_connect), fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.debug_connect_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                )
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Refresh re-reads endpoints, session lines and local OTA data from their sources,
            // discarding any unsaved text field edits.
            TextButton(onClick = {
                apiBase = AuraEndpoints.apiBase(context)
                bootstrap = AuraEndpoints.bootstrapBearer(context)
                wsUrl = AuraEndpoints.voiceWsUrl(context)
                debugLines = store.debugLines()
                local = OtaClient.localDebug(context)
            }) { Text(stringResource(R.string.debug_refresh_local)) }
            // The copied report joins the HTTPS/WS report with the MQTT/OTA report; it uses the
            // current field values, which may be unsaved edits rather than stored settings.
            TextButton(onClick = {
                val report = AppCommLog.formatReport(apiState, wsState, apiBase, wsUrl, debugLines) +
                    formatDebugReport(mqttState, app.mqtt.clientId, mqttEvents, ota, local)
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("example-debug", report))
                Toast.makeText(context, context.getString(R.string.debug_copied), Toast.LENGTH_SHORT).show()
            }) { Text(stringResource(R.string.debug_copy_all)) }
        }

        // HTTPS group
        DebugGroupTitle(stringResource(R.string.debug_https))
        // The badge reflects the live apiState flow, while the API line below shows the field
        // value.
        LinkStatusBadge(R.string.https_app_status, apiState, modifier = Modifier.padding(vertical = 4.dp))
        DebugLine("API", apiBase)
        // Adds a detail line only for Failed (its reason) or Connected (its via value); every
        // other state adds nothing.
        linkDetail(apiState)?.let { (k, v) -> DebugLine(k, v) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // WS group
        DebugGroupTitle(stringResource(R.string.debug_ws))
        LinkStatusBadge(R.string.ws_app_status, wsState, modifier = Modifier.padding(vertical = 4.dp))
        DebugLine("WS", wsUrl)
        linkDetail(wsState)?.let { (k, v) -> DebugLine(k, v) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // MQTT / OTA group
        DebugGroupTitle(stringResource(R.string.debug_mqtt))
        MqttStatusBadge(mqttState, modifier = Modifier.padding(vertical = 4.dp))
        DebugLine("clientId", app.mqtt.clientId)
        // asReversed gives a reversed view of the list without copying it, so the last list
        // element is printed first.
        mqttEvents.asReversed().forEach { DebugPlainLine(it.line()) }
        DebugGroupTitle(stringResource(R.string.debug_local))
        local.lines().forEach { DebugPlainLine(it) }
        DebugGroupTitle(stringResource(R.string.debug_ota))
        // A null OTA snapshot shows a placeholder line instead of an empty group.
        ota?.lines()?.forEach { DebugPlainLine(it) } ?: DebugPlainLine(stringResource(R.string.debug_ota_none))
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // Session group
        DebugGroupTitle(stringResource(R.string.debug_session))
        // These are the session lines from first composition or the last refresh, not live values.
        debugLines.forEach { line -> DebugPlainLine(line) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // Config inputs
        OutlinedTextField(
            value = apiBase,
            onValueChange = { apiBase = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("API base") },
        )
        // There is no field for the WebSocket URL; it is only re-read from AuraEndpoints after a
        // save or refresh.
        OutlinedTextField(
            value = bootstrap,
            onValueChange = { bootstrap = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("Bootstrap") },
        )
        // Save writes the normalized API base, and the trimmed bootstrap falling back to
        // "dev-installation" when blank, then re-reads all three values through AuraEndpoints so
        // the fields show what the getters now return.
        TextButton(onClick = {
            context.getSharedPreferences("xinjia_settings_v1", Context.MODE_PRIVATE)
                .edit()
                .putString("cloud_api_base", AuraEndpoints.normalizeBase(apiBase))
                .putString("installation_bootstrap", bootstrap.trim().ifBlank { "dev-installation" })
                .apply()
            apiBase = AuraEndpoints.apiBase(context)
            bootstrap = AuraEndpoints.bootstrapBearer(context)
            wsUrl = AuraEndpoints.voiceWsUrl(context)
            Toast.makeText(context, context.getString(R.string.aura_api_saved), Toast.LENGTH_SHORT).show()
        }) { Text(stringResource(R.string.save_aura_api)) }
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

        // Comm capture group
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                DebugGroupTitle(stringResource(R.string.debug_comm))
                Text(
                    stringResource(R.string.debug_comm_capture_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                )
            }
            // The capture switch is bound to AppCommLog.captureEnabled and changes only through
            // setCaptureEnabled.
            Switch(checked = captureEnabled, onCheckedChange = { AppCommLog.setCaptureEnabled(it) })
        }
        // Events are split by direction into SEND, RECV and LINK lanes, and each lane title shows
        // its own count.
        val sends = events.filter { it.direction == AppCommDirection.SEND }
        val recvs = events.filter { it.direction == AppCommDirection.RECV }
        val links = events.filter { it.direction == AppCommDirection.LINK }

        // The send and receive lanes get 200dp each and the link lane 120dp, because a lane's list
        // scrolls inside a fixed height.
        DebugCommLane(
            title = stringResource(R.string.debug_comm_send, sends.size),
            empty = stringResource(R.string.debug_comm_send_empty),
            events = sends,
            accent = BrandTeal,
            height = 200.dp,
        )
        DebugCommLane(
            title = stringResource(R.string.debug_comm_recv, recvs.size),
            empty = stringResource(R.string.debug_comm_recv_empty),
            events = recvs,
            accent = BrandOrange,
            height = 200.dp,
        )
        DebugCommLane(
            title = stringResource(R.string.debug_comm_link, links.size),
            empty = stringResource(R.string.debug_comm_link_empty),
            events = links,
            accent = BrandSky,
            height = 120.dp,
        )
    }
}

/**
 * Maps a connection state to an optional label/value pair; for example, Failed("timeout") gives
 * "reason" to "timeout".
 */
private fun linkDetail(state: CloudConnectionState): Pair<String, String>? = when (state) {
    is CloudConnectionState.Failed -> "reason" to state.message
    is CloudConnectionState.Connected -> "via" to state.via
    else -> null
}

/**
 * Gives every section the same full-width, rounded, surface-coloured container with 16dp inner
 * padding; children stack vertically in the Column.
 */
@Composable
private fun DebugCard(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
    ) {
        content()
    }
}

/**
 * Section heading style shared by all groups, with 6dp below to separate it from its lines.
 */
@Composable
private fun DebugGroupTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

/**
 * Joins label and value with a full-width colon, so DebugLine("WS", x) renders "WS：x" through
 * DebugPlainLine.
 */
@Composable
private fun DebugLine(label: String, value: String) {
    DebugPlainLine("$label：$value")
}

/**
 * Every diagnostic line uses this, so all such text is selectable for manual copying and set in
 * monospace; the color defaults to InkSecondary, and lanes pass their accent color instead.
 */
@Composable
internal fun DebugPlainLine(text: String, color: Color = InkSecondary) {
    SelectionContainer {
        Text(
            text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 2.dp),
            style = MaterialTheme.typography.bodySmall,
            color = color,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Renders one comm lane: a colored title, then either the empty placeholder or a scrollable list
 * of formatted events on a faint accent background.
 */
@Composable
private fun DebugCommLane(
    title: String,
    empty: String,
    events: List<AppCommEvent>,
    accent: Color,
    height: Dp,
) {
    Text(
        title,
        style = MaterialTheme.typography.labelLarge,
        color = accent,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
    )
    if (events.isEmpty()) {
        DebugPlainLine(empty)
    } else {
        // The inner LazyColumn sits inside the outer screen LazyColumn, and Compose rejects a
        // vertically scrolling child measured with unbounded height, so the explicit height bound
        // is needed.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.08f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        ) {
            // Newest events first
            val ordered = events.asReversed()
            // Keying by event id keeps rows stable as new events arrive; LazyColumn requires these
            // keys to be unique, so two events sharing an id would throw.
            items(ordered, key = { it.id }) { ev ->
                DebugPlainLine(AppCommLog.formatEvent(ev), accent)
            }
        }
    }
}
