/*
 * Reads the phone's current Wi-Fi state for provisioning screens and decides whether it is a home
 * network or a device SoftAP. diagnose is the hub: getConnectedWifi, diagnoseMessage,
 * provisionNoteText, isOnDeviceHotspot and suggestHomeSsid all call it, and nothing is cached, so
 * each call queries ConnectivityManager and WifiManager again. Hotspot detection combines per-type
 * SSID prefixes, a name heuristic (a known prefix or a dash plus four hex digits at the end), the
 * 192.168.4.x subnet and Wi-Fi networks without internet capability. findSoftApNetwork applies
 * similar rules to pick the Network to use.
 */
package com.example.air_purifier.provision

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.espressif.iot.esptouch.util.TouchNetUtil
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import java.net.InetAddress
import kotlin.text.Charsets

/** 快速扫描 / 配网页展示当前 Wi-Fi。 */
object WifiInfoHelper {

    /**
     * 设备端当前固件仅支持 2.4G。
     */
    const val DEVICE_SUPPORTS_5G = false

    /**
     * 空气净化器：SoftAP 下的 HTTP 主机地址，可用系统属性 `softap.host` 改写，默认 192.168.4.1。
     */
    val SOFT_AP_HTTP_HOST: String get() = System.getProperty("softap.host") ?: "192.168.4.1"

    /**
     * Either grant is enough, so a coarse-only grant also returns true.
     */
    fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(context: Context): Boolean {
        // Below API 28 the location switch is not checked and is reported as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
        val lm = context.getSystemService(LocationManager::class.java) ?: return false
        return LocationManagerCompat.isLocationEnabled(lm)
    }

    /**
     * Three checks in turn: any Wi-Fi transport network, then a process-bound Wi-Fi network, then
     * the legacy connectionInfo, whose networkId of -1 means no network.
     */
    fun isWifiConnected(context: Context): Boolean {
        val cm = connectivityManager(context)
        if (wifiNetworks(cm).isNotEmpty()) return true
        val bound = cm.boundNetworkForProcess
        if (bound != null && cm.getNetworkCapabilities(bound)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
            return true
        }
        val info = wifiManager(context).connectionInfo
        return info != null && info.networkId != -1
    }

    /**
     * The check order fixes which reason is reported: a connected phone with no permission and
     * location off gets LocationPermissionDenied, not LocationServiceOff.
     */
    fun diagnose(context: Context): WifiDiagnose {
        if (!isWifiConnected(context)) return WifiDiagnose.NotConnected
        if (!hasLocationPermission(context)) return WifiDiagnose.LocationPermissionDenied
        if (!isLocationEnabled(context)) return WifiDiagnose.LocationServiceOff

        val wifi = readWifiInfo(context) ?: return WifiDiagnose.SsidUnavailable
        // A null, blank or "<unknown ssid>" value, after quotes are stripped, all become
        // SsidUnavailable.
        val ssid = normalizeSsid(wifi.ssid) ?: return WifiDiagnose.SsidUnavailable
        if (ssid.isBlank()) return WifiDiagnose.SsidUnavailable

        // A blank BSSID or the fixed 02:00:00:00:00:00 value is stored as an empty string.
        val bssid = wifi.bssid.orEmpty()
            .takeIf { it.isNotBlank() && !it.equals("02:00:00:00:00:00", ignoreCase = true) }
            .orEmpty()
        // When TouchNetUtil yields no raw bytes, the UTF-8 bytes of the normalized SSID are used.
        val ssidBytes = TouchNetUtil.getOriginalSsidBytes(wifi) ?: ssid.toByteArray(Charsets.UTF_8)
        val localIp = wifiIpv4(context)
        // Frequency is in MHz and the range is inclusive: 2437 gives false, 5180 gives true.
        val is5g = wifi.frequency in 4900..5900

        return WifiDiagnose.Ok(
            ConnectedWifiInfo(
                ssid = ssid,
                bssid = bssid,
                ssidBytes = ssidBytes,
                is5G = is5g,
                ipAddress = localIp,
            ),
        )
    }

    /**
     * Every non-Ok diagnosis collapses to null, so callers lose the reason.
     */
    fun getConnectedWifi(context: Context): ConnectedWifiInfo? =
        (diagnose(context) as? WifiDiagnose.Ok)?.wifi

    fun deviceBandSupportText(context: Context): String = context.getString(R.string.device_24g_only)

    fun wifiBandText(context: Context, is5G: Boolean): String =
        context.getString(if (is5G) R.string.wifi_is_5g else R.string.wifi_is_24g)

    fun diagnoseMessage(context: Context): String = when (val d = diagnose(context)) {
        is WifiDiagnose.Ok -> context.getString(R.string.wifi_now, d.wifi.ssid)
        WifiDiagnose.NotConnected -> context.getString(R.string.wifi_not_found)
        WifiDiagnose.LocationPermissionDenied -> context.getString(R.string.wifi_no_loc_perm)
        WifiDiagnose.LocationServiceOff -> context.getString(R.string.wifi_loc_off)
        WifiDiagnose.SsidUnavailable -> context.getString(R.string.wifi_ssid_hidden)
    }

    /**
     * Only a 5 GHz connection yields a note; no Wi-Fi or 2.4 GHz returns null.
     */
    fun provisionNoteText(context: Context): String? {
        val wifi = getConnectedWifi(context) ?: return null
        if (!wifi.is5G) return null
        return context.getString(
            R.string.provision_5g_note,
            wifiBandText(context, true),
            deviceBandSupportText(context),
        )
    }

    /**
     * Network-derived infos come before the legacy one; the first with a usable SSID wins, else
     * the first of any, else null.
     */
    private fun readWifiInfo(context: Context): WifiInfo? {
        val fromNetworks = wifiInfosFromNetworks(context)
        val legacy = @Suppress("DEPRECATION") wifiManager(context).connectionInfo
        val all = (fromNetworks + listOfNotNull(legacy))
        return all.firstOrNull { normalizeSsid(it.ssid) != null } ?: all.firstOrNull()
    }

    private fun wifiInfosFromNetworks(context: Context): List<WifiInfo> {
        // transportInfo is only read from API 29 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val cm = connectivityManager(context)
        // The bound network goes first, and distinct drops it if it is also in the Wi-Fi list; a
        // bound non-Wi-Fi network is dropped by the WifiInfo cast.
        val wifiNetworks = listOfNotNull(cm.boundNetworkForProcess)
            .plus(wifiNetworks(cm))
            .distinct()
        return wifiNetworks.mapNotNull { network ->
            cm.getNetworkCapabilities(network)?.transportInfo as? WifiInfo
        }
    }

    private fun wifiIpv4(context: Context): InetAddress? {
        val cm = connectivityManager(context)
        val wifiNetworks = listOfNotNull(cm.boundNetworkForProcess)
            .plus(wifiNetworks(cm))
            .distinct()
        // Loopback and any address whose text contains ':' (IPv6) are dropped.
        val addrs = wifiNetworks.flatMap { network ->
            cm.getLinkProperties(network)?.linkAddresses.orEmpty().map { it.address }
        }.filter { addr ->
            !addr.isLoopbackAddress && (addr.hostAddress?.contains(':') != true)
        }
        return addrs.firstOrNull { it.hostAddress?.startsWith("192.168.4.") == true }
            ?: addrs.firstOrNull()
            ?: TouchNetUtil.getLocalInetAddress(context)
    }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun wifiManager(context: Context): WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * Only networks whose capabilities report Wi-Fi transport are kept; networks with no
     * capabilities are skipped.
     */
    private fun wifiNetworks(cm: ConnectivityManager): List<Network> =
        cm.allNetworks.filter { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }

    /** 设备类型对应的 SoftAP 热点名前缀（空气净化器为 airClean，毫米波雷达为 Radar-）。 */
    fun deviceHotspotPrefix(type: DeviceType?): String? = when (type) {
        DeviceType.AIR_PURIFIER -> "airClean"
        DeviceType.MMWAVE_FALL,
        DeviceType.MMWAVE_VITAL,
        DeviceType.MMWAVE_RADAR,
        -> "Radar-"
        else -> null
    }

    /**
     * For types with a prefix, the prefix alone decides and expectedName is ignored: "RADAR-B4D4"
     * matches MMWAVE_VITAL, "Radar-1" does not match AIR_PURIFIER.
     */
    fun matchesDeviceHotspotSsid(
        ssid: String,
        type: DeviceType?,
        expectedName: String? = null,
    ): Boolean {
        if (ssid.isBlank()) return false
        val prefix = deviceHotspotPrefix(type)
        if (prefix != null) return ssid.startsWith(prefix, ignoreCase = true)
        // Without a type prefix, an exact case-insensitive name match is tried before the generic
        // heuristic.
        if (!expectedName.isNullOrBlank() && ssid.equals(expectedName, ignoreCase = true)) return true
        return looksLikeSoftAp(ssid)
    }

    /** 手机是否已连接设备热点（SoftAP）。 */
    fun isOnDeviceHotspot(
        context: Context,
        expectedName: String? = null,
        deviceType: DeviceType? = null,
    ): Boolean {
        val wifi = getConnectedWifi(context)
        val hardwarePrefix = deviceHotspotPrefix(deviceType)
        // For a known type the SSID must be readable; no subnet or internet-capability fallback
        // applies.
        if (hardwarePrefix != null) {
            if (wifi == null) return false
            return matchesDeviceHotspotSsid(wifi.ssid, deviceType, expectedName)
        }
        if (wifi != null) {
            if (!expectedName.isNullOrBlank() && wifi.ssid.equals(expectedName, ignoreCase = true)) {
                return true
            }
            // Without a type, the name heuristic and the address stored in the diagnosis are tried
            // before link properties are checked.
            if (looksLikeSoftAp(wifi.ssid)) return true
            val ip = wifi.ipAddress?.hostAddress.orEmpty()
            if (ip.startsWith("192.168.4.")) return true
        }
        // This and the next check also run when diagnose fails, so a phone whose SSID cannot be
        // read can still be judged on its address.
        if (wifiIpv4(context)?.hostAddress?.startsWith("192.168.4.") == true) return true
        return hasLocalOnlyWifi(context)
    }

    /** 连上局域网 AP，但该网络不具备 Internet 能力（多为厂商小热点/设备 SoftAP），不走 SSID 关键词。 */
    private fun hasLocalOnlyWifi(context: Context): Boolean {
        val cm = connectivityManager(context)
        val networks = (
            listOfNotNull(cm.boundNetworkForProcess) + wifiNetworks(cm)
        ).distinct()
        // The empty case returns false on its own before the any check.
        if (networks.isEmpty()) return false
        return networks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
    }

    private fun normalizeSsid(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // Whitespace is trimmed before quotes, so "  \"Home\" " becomes Home.
        val s = raw.trim().trim('"')
        if (s.isBlank() || s.equals("<unknown ssid>", ignoreCase = true)) return null
        return s
    }

    /** 常见设备热点名前缀（大写比较）。 */
    private val SOFT_AP_PREFIXES = listOf(
        "AIRCLEAN",
        "RADAR-",
        "ESP32-",
        "ESP32_",
        "ESP_",
        "PROV_",
        "AI_",
        "SMART_",
    )

    /** 热点名末尾常带 MAC 片段，如 AIRCLEAN-0D6C / Radar-B4D4 */
    private val SOFT_AP_MAC_SUFFIX = Regex("^[A-Z0-9][A-Z0-9_-]*-[0-9A-F]{4}$")

    /** 按前缀或 MAC 后缀判断 SSID 是否像设备自建热点名。 */
    fun looksLikeSoftAp(ssid: String): Boolean {
        // Uppercasing lets the uppercase prefix list and regex match any case: "Radar-b4d4"
        // becomes "RADAR-B4D4".
        val upper = ssid.uppercase()
        if (SOFT_AP_PREFIXES.any { upper.startsWith(it) }) return true
        // Any alphanumeric-led name ending in a dash and four hex digits matches, so "MyHome-1A2B"
        // also counts as a SoftAP name.
        return SOFT_AP_MAC_SUFFIX.matches(upper)
    }

    /** 用户可配家庭 Wi-Fi：非设备 SoftAP，且不在 192.168.4.x 网段。 */
    fun isEligibleHomeWifi(wifi: ConnectedWifiInfo): Boolean {
        // Rules are checked in order and any one rejects: blank SSID, SoftAP-like name, then a
        // 192.168.4. address; a null address passes the last test.
        if (wifi.ssid.isBlank()) return false
        if (looksLikeSoftAp(wifi.ssid)) return false
        val ip = wifi.ipAddress?.hostAddress.orEmpty()
        if (ip.startsWith("192.168.4.")) return false
        return true
    }

    /** 快速启动向导「家庭 Wi-Fi」默认 SSID；未连接或当前为设备热点时返回空串。 */
    fun suggestHomeSsid(context: Context): String {
        // No connection and an ineligible network both give an empty string, so callers cannot
        // tell them apart.
        val wifi = getConnectedWifi(context) ?: return ""
        return if (isEligibleHomeWifi(wifi)) wifi.ssid else ""
    }

    /** SoftAP 下 HTTP 始终访问 [SOFT_AP_HTTP_HOST]（忽略 DHCP 网关）。 */
    fun softApGateway(ip: InetAddress?): String = SOFT_AP_HTTP_HOST

    /**
     * 找到手机上连接设备 SoftAP 的 Wi-Fi [Network]。
     * 优先进程已绑定的 Wi-Fi；其次带 192.168.4.x 地址、无 NET_CAPABILITY_INTERNET 或热点名像 SoftAP 的网络；
     * 否则退回最后一个具备 Internet 能力的 Wi-Fi 网络，再退回当前活动网络。
     */
    fun findSoftApNetwork(context: Context): Network? {
        val cm = connectivityManager(context)

        // A process-bound Wi-Fi network is returned before any other test.
        cm.boundNetworkForProcess
            ?.takeIf { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
            ?.let { return it }

        // Networks are tested in allNetworks order and the first SoftAP-like one returns; this
        // variable is overwritten each pass, so the last internet-capable Wi-Fi wins.
        var lastWifiWithInternet: Network? = null
        for (network in wifiNetworks(cm)) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            val links = cm.getLinkProperties(network)?.linkAddresses.orEmpty().map { it.address }
            if (links.any { it.hostAddress?.startsWith("192.168.4.") == true }) {
                return network
            }
            // A Wi-Fi network without internet capability is taken even when its address is
            // outside 192.168.4.x.
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return network

            // The SSID test needs transportInfo, so before API 29 a named hotspot with internet
            // capability is not recognised here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val ssid = normalizeSsid((caps.transportInfo as? WifiInfo)?.ssid)
                if (ssid != null && looksLikeSoftAp(ssid)) {
                    return network
                }
            }
            lastWifiWithInternet = network
        }
        lastWifiWithInternet?.let { return it }

        // The active network is returned as is and may not be Wi-Fi or may be null.
        return cm.activeNetwork
    }
}
