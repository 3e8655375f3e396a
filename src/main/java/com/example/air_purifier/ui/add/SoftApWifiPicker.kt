/*
 * Shows the Wi-Fi networks a parent screen has scanned, narrowed to likely device hotspots, and
 * joins the one the user taps through a WifiJoiner. The parent owns scanning: it passes in the
 * network list and the scanning flag and receives scan requests through onScan. A join can start
 * from a row tap or from the parent setting pendingConnectSsid. Either way connectTo records the
 * target, calls the joiner, and its success or failure callback updates local state and reports
 * back through onHotspotConnected or onHotspotConnectFailed. The joiner lives as long as the
 * composable and is released when it leaves composition.
 */
package com.example.air_purifier.ui.add

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.provision.NearbyWifiAp
import com.example.air_purifier.provision.WifiJoiner
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * Keeps the in-progress SSID, the joined network and a status message as local remembered state.
 * onConnectingChange receives the SSID when a join starts and null when it ends, so the parent can
 * follow progress.
 */
@Composable
fun SoftApWifiPicker(
    networks: List<NearbyWifiAp>,
    scanning: Boolean,
    showList: Boolean,
    onScan: () -> Unit,
    ssidPrefix: String? = null,
    expectedHotspotName: String?,
    hotspotPassword: String,
    pendingConnectSsid: String? = null,
    onPendingConnectConsumed: () -> Unit = {},
    onHotspotConnected: (String) -> Unit,
    onHotspotConnectFailed: (String) -> Unit = {},
    onConnectingChange: (ssid: String?) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one joiner; the DisposableEffect below releases that same
    // instance.
    val joiner = remember { WifiJoiner(context) }
    var connectingSsid by remember { mutableStateOf<String?>(null) }
    var connectedAp by remember { mutableStateOf<NearbyWifiAp?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    var msgIsError by remember { mutableStateOf(false) }

    DisposableEffect(joiner) { onDispose { joiner.release() } }

    // A non-blank prefix matches SSIDs case-insensitively whatever their isSoftAp flag, so with
    // prefix "AP_" the name "ap_7F2" is listed; with no prefix only entries flagged isSoftAp are
    // kept.
    val visibleNetworks =
        remember(ssidPrefix, networks) {
            if (!ssidPrefix.isNullOrBlank()) {
                networks.filter { it.ssid.startsWith(ssidPrefix, ignoreCase = true) }
            } else {
                networks.filter { it.isSoftAp }
            }
        }
    // Once joined, only the joined network is listed until the next scan.
    val displayedNetworks =
        if (connectedAp != null && !scanning) {
            // connectedAp is a delegated property and cannot be smart-cast after the null check,
            // hence the explicit assertion.
            listOf(connectedAp!!)
        } else {
            visibleNetworks
        }

    // State is set before the join starts, which disables the scan button and every row until a
    // callback clears connectingSsid.
    fun connectTo(ap: NearbyWifiAp) {
        connectingSsid = ap.ssid
        onConnectingChange(ap.ssid)
        msg = context.getString(R.string.wifi_connecting_named, ap.ssid)
        msgIsError = false
        // Only the expected hotspot gets the known password.
        val password =
            if (ap.ssid.equals(expectedHotspotName, ignoreCase = true)) {
                hotspotPassword
            } else {
                ""
            }
        // Both callbacks clear connectingSsid and notify the parent with null before reporting the
        // outcome; a failure also drops any earlier joined network, so the full list returns.
        joiner.join(
            ssid = ap.ssid,
            password = password,
            onOk = {
                connectingSsid = null
                onConnectingChange(null)
                connectedAp = ap
                msg = context.getString(R.string.wifi_connected_hotspot, ap.ssid)
                msgIsError = false
                onHotspotConnected(ap.ssid)
            },
            onFail = { err ->
                connectingSsid = null
                onConnectingChange(null)
                connectedAp = null
                msg = err
                msgIsError = true
                onHotspotConnectFailed(err)
            },
        )
    }

    // Runs when pendingConnectSsid changes. The request is consumed before the join so the parent
    // can clear it, and the same SSID set twice in a row does not retrigger the effect.
    LaunchedEffect(pendingConnectSsid) {
        val target = pendingConnectSsid ?: return@LaunchedEffect
        onPendingConnectConsumed()
        // The name is matched case-insensitively against the filtered list; when nothing matches,
        // an entry is built from the name with fixed field values, so the join still runs before a
        // scan has found it.
        val ap = visibleNetworks.firstOrNull { it.ssid.equals(target, ignoreCase = true) }
            ?: NearbyWifiAp(
                ssid = target,
                bssid = "",
                rssi = 0,
                frequency = 2412,
                isOpen = false,
                isSoftAp = true,
                is5G = false,
            )
        connectTo(ap)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            stringResource(R.string.device_wifi),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            if (!ssidPrefix.isNullOrBlank()) {
                stringResource(R.string.device_wifi_hint_prefix, ssidPrefix)
            } else {
                stringResource(R.string.device_wifi_hint)
            },
            color = InkSecondary,
            style = MaterialTheme.typography.bodySmall,
        )

        msg?.let { text ->
            Text(
                text,
                color = if (msgIsError) MaterialTheme.colorScheme.error else BrandTeal,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Disabled during a join or a scan so a new list cannot replace rows mid-connect.
        OutlinedButton(
            onClick = onScan,
            modifier = Modifier.fillMaxWidth(),
            enabled = connectingSsid == null && !scanning,
        ) {
            if (scanning) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.size(8.dp))
            }
            Text(
                if (scanning) {
                    stringResource(R.string.scanning_wifi)
                } else {
                    stringResource(R.string.scan_device_wifi)
                },
            )
        }

        if (showList) {
            // The empty message is held back while scanning so it does not flash before results
            // arrive.
            if (!scanning && displayedNetworks.isEmpty()) {
                Text(
                    if (!ssidPrefix.isNullOrBlank()) {
                        stringResource(R.string.wifi_scan_empty_prefix, ssidPrefix)
                    } else {
                        stringResource(R.string.wifi_scan_empty)
                    },
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            displayedNetworks.forEach { ap ->
                val joinedHere = connectedAp?.ssid.equals(ap.ssid, ignoreCase = true)
                // Unlike joinedHere this is a case-sensitive comparison, but connectingSsid is
                // always copied from an entry's ssid, so the row that started the join matches.
                val joiningHere = connectingSsid == ap.ssid
                WifiApRow(
                    ap = ap,
                    expected = expectedHotspotName,
                    busy = joiningHere,
                    connected = joinedHere,
                    enabled = connectingSsid == null && !joinedHere,
                    onClick = { connectTo(ap) },
                )
            }
        }

        // Opens the system Wi-Fi settings so the user can join the hotspot by hand when the in-app
        // join does not work.
        TextButton(
            onClick = {
                context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            },
            modifier = Modifier.fillMaxWidth(),
        ) { SoftApWifiPickerSlots.wifiOpenSystemFallbackText(this) }
    }
}

/**
 * Draws one network row. A row is tinted as a hotspot when its entry is flagged isSoftAp, its name
 * matches the expected hotspot, or it is the joined network. The caption lists the hotspot badge
 * when that applies, then band, security and signal, and ends with the QR-match label when the
 * name matches; for example a matching 2.4 GHz secured network shows all five parts joined by " ·
 * ".
 */
@Composable
private fun WifiApRow(
    ap: NearbyWifiAp,
    expected: String?,
    busy: Boolean,
    connected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val isExpected = ap.ssid.equals(expected, ignoreCase = true)
    val hotspot = ap.isSoftAp || isExpected || connected
    val bg =
        if (hotspot) {
            BrandTeal.copy(alpha = 0.12f)
        } else {
            MaterialTheme.colorScheme.surface
        }
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (hotspot) Icons.Outlined.WifiTethering else Icons.Outlined.Wifi,
            contentDescription = null,
            tint = if (hotspot) BrandTeal else InkSecondary,
        )
        Column(Modifier.weight(1f)) {
            Text(ap.ssid, fontWeight = FontWeight.SemiBold)
            val badge =
                buildString {
                    if (hotspot) {
                        append(stringResource(R.string.wifi_hotspot_badge))
                        append(" · ")
                    }
                    append(
                        stringResource(
                            if (ap.is5G) R.string.wifi_is_5g else R.string.wifi_is_24g,
                        ),
                    )
                    append(" · ")
                    append(
                        stringResource(
                            if (ap.isOpen) R.string.wifi_open else R.string.wifi_secured,
                        ),
                    )
                    append(" · ")
                    append(stringResource(R.string.wifi_rssi_dbm, ap.rssi))
                    if (isExpected) {
                        append(" · ")
                        append(stringResource(R.string.wifi_qr_match))
                    }
                }
            Text(
                badge,
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                stringResource(
                    if (connected) R.string.wifi_row_connected else R.string.wifi_tap_hotspot,
                ),
                color = if (hotspot || connected) BrandTeal else InkSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Shown only on the row whose join is in progress.
        if (busy) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
}
