/*
 * Reads the phone's Wi-Fi scan results and turns them into a list of nearby access points with one
 * entry per SSID, strongest first. startScan asks for a fresh scan. registerScanListener rebuilds
 * the list through cached on each scan-results broadcast and passes it on. The caller keeps the
 * returned receiver and unregisters it.
 */
package com.example.air_purifier.provision

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Сканирование Wi-Fi сетей поблизости.
 */
object WifiScanHelper {

    fun cached(context: Context): List<NearbyWifiAp> {
        val wm = wifiManager(context)
        @Suppress("DEPRECATION")
        val results: List<ScanResult> = runCatching { wm.scanResults }.getOrElse { emptyList() }
        return collapse(results)
    }

    fun startScan(context: Context): Boolean {
        val wm = wifiManager(context)
        @Suppress("DEPRECATION")
        return runCatching { wm.startScan() }.getOrElse { false }
    }

    fun registerScanListener(
        context: Context,
        onResults: (List<NearbyWifiAp>) -> Unit,
    ): BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            // Reads through the outer context passed at registration, not the receiver's ctx.
            onResults(cached(context))
        }
    }.also { receiver ->
        val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    private fun collapse(results: List<ScanResult>): List<NearbyWifiAp> {
        return results.mapNotNull { r ->
            val ssid = ssidOrEmpty(r)
            if (ssid.isBlank()) return@mapNotNull null
            val freq = r.frequency
            NearbyWifiAp(
                ssid = ssid,
                bssid = r.BSSID.orEmpty(),
                rssi = r.level,
                frequency = freq,
                is5G = freq in 4900..5900,
                isOpen = isOpenNetwork(r.capabilities.orEmpty()),
                isSoftAp = WifiInfoHelper.looksLikeSoftAp(ssid),
            )
        }.groupBy { it.ssid.lowercase() }
            .map { (_, aps) -> aps.maxBy { it.rssi } }
            .sortedByDescending { it.rssi }
    }

    private fun ssidOrEmpty(result: ScanResult): String {
        val fromSsid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A blank value from wifiSsid falls back to the older SSID field.
            result.wifiSsid?.toString().orEmpty()
        } else {
            ""
        }
        @Suppress("DEPRECATION")
        return (fromSsid.ifBlank { result.SSID.orEmpty() })
            .trim()
            .trim('"')
            .takeIf { !it.equals("<unknown ssid>", ignoreCase = true) }
            .orEmpty()
    }

    private fun isOpenNetwork(capabilities: String): Boolean {
        val u = capabilities.uppercase()
        // открытая сеть — ни одного признака шифрования в capabilities
        return listOf("WEP", "PSK", "EAP", "SAE", "OWE").none { u.contains(it) }
    }

    private fun wifiManager(context: Context): WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
}
