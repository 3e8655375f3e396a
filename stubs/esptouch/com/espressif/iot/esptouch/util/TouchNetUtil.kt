// Stand-in for the EspTouch library's helpers (com.espressif.iot.esptouch.util), which no
// reachable registry serves: only the members the app calls.
package com.espressif.iot.esptouch.util

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import java.net.InetAddress

object ByteUtil {
    fun getBytesByString(string: String): ByteArray = string.toByteArray(Charsets.UTF_8)
}

object TouchNetUtil {
    /** "aa:bb:cc:dd:ee:ff" (any separators) to 6 bytes; missing digits become 0. */
    fun parseBssid2bytes(bssid: String): ByteArray {
        val hex = bssid.filter { it.isLetterOrDigit() }.padEnd(12, '0').take(12)
        return ByteArray(6) { hex.substring(it * 2, it * 2 + 2).toIntOrNull(16)?.toByte() ?: 0 }
    }

    /** The SSID's bytes: quoted names as UTF-8, unquoted hex names decoded; null when hidden. */
    fun getOriginalSsidBytes(info: WifiInfo): ByteArray? {
        val ssid = info.ssid ?: return null
        if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length - 1).toByteArray(Charsets.UTF_8)
        }
        if (ssid == WifiManager.UNKNOWN_SSID || ssid.length % 2 != 0 || !ssid.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return ByteArray(ssid.length / 2) { ssid.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** The phone's IPv4 address on Wi-Fi, or null when there is none. */
    @Suppress("DEPRECATION")
    fun getLocalInetAddress(context: Context): InetAddress? {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager ?: return null
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        return InetAddress.getByAddress(ByteArray(4) { (ip shr (it * 8)).toByte() })
    }
}
