// Stand-in for the phone's Wi-Fi radio under Robolectric (ShadowWifiManager, ShadowConnectivityManager):
// the phone is on a home 2.4 GHz Wi-Fi with Internet, the scan sees it and a device's hotspot, and
// when the app asks to join the hotspot (WifiJoiner's ConnectivityManager request, by its
// WifiNetworkSpecifier's SSID) the phone moves to it (a Wi-Fi network without Internet) and back home
// once the app lets the request go. A request naming a network the scan does not see is answered
// onUnavailable. The password in the request is not checked.
// Location permission is granted and location is on, as reading the Wi-Fi name needs.
// ShadowPhoneNetwork (a test's or the phone stand-in's @Config shadow) sends a request made over a
// Network out over this machine's own network.
package com.example.air_purifier.devices

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

class PhoneWifi(
    val homeSsid: String = "HomeWiFi",
    val homeBssid: String = "c8:3a:35:10:20:30",
    val hotspotSsid: String = "airClean-0D6C",
) {
    private lateinit var app: Application
    private val home = ShadowNetwork.newInstance(100)
    private val hotspot = ShadowNetwork.newInstance(101)
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var running = false
    private var onHotspot = false
    private val answered = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /** Call on the main thread. */
    fun start(app: Application) {
        this.app = app
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(wifi()).setScanResults(listOf(scan(homeSsid, homeBssid, -45), scan(hotspotSsid, "a4:cf:12:b4:0d:6d", -50)))
        connect(home, info(homeSsid, homeBssid, "192.168.1.23"), internet = true)
        running = true
        // The joiner's request is looked at from the main thread, a few times a second.
        Thread({
            while (running) {
                main.post(::follow)
                Thread.sleep(250)
            }
        }, "phone-wifi").apply { isDaemon = true }.start()
    }

    fun stop() { running = false }

    private fun follow() {
        val requests = ReflectionHelpers.getStaticField<Map<ConnectivityManager.NetworkCallback, Any>>(ShadowConnectivityManager::class.java, "networkCallbacks")
        val ssids = shadowOf(cm()).networkCallbacks.filter { it.javaClass.name.startsWith("com.example.air_purifier.provision.WifiJoiner") }
            .associateWith { (ReflectionHelpers.getField<NetworkRequest>(requests[it], "request").networkSpecifier as? WifiNetworkSpecifier)?.ssidPatternMatcher?.path }
        // Home is joined already; any other name than the hotspot's is not in the scan.
        ssids.filterValues { it != hotspotSsid }.forEach { (join, ssid) ->
            if (answered.add(join)) if (ssid == homeSsid && !onHotspot) join.onAvailable(home) else join.onUnavailable()
        }
        val joins = ssids.filterValues { it == hotspotSsid }.keys
        if (!onHotspot && joins.isNotEmpty()) {
            onHotspot = true
            shadowOf(cm()).removeNetwork(home)
            connect(hotspot, info(hotspotSsid, "a4:cf:12:b4:0d:6d", "192.168.4.2"), internet = false)
            joins.forEach { it.onAvailable(hotspot) }
        } else if (onHotspot && joins.isEmpty()) {
            onHotspot = false
            shadowOf(cm()).removeNetwork(hotspot)
            connect(home, info(homeSsid, homeBssid, "192.168.1.23"), internet = true)
        }
    }

    private fun connect(network: Network, info: WifiInfo, internet: Boolean) {
        shadowOf(wifi()).setConnectionInfo(info)
        shadowOf(cm()).addNetwork(
            network,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).setTransportInfo(info)
        shadowOf(cm()).setNetworkCapabilities(network, caps)
    }

    private fun info(ssid: String, bssid: String, ip: String): WifiInfo = ShadowWifiInfo.newInstance().also {
        shadowOf(it).setSSID(ssid)
        shadowOf(it).setBSSID(bssid)
        shadowOf(it).setNetworkId(1)
        shadowOf(it).setFrequency(2437)
        shadowOf(it).setInetAddress(InetAddress.getByName(ip))
    }

    @Suppress("DEPRECATION")
    private fun scan(ssid: String, bssid: String, level: Int) = ScanResult().apply {
        SSID = ssid
        BSSID = bssid
        capabilities = "[WPA2-PSK-CCMP][ESS]"
        this.level = level
        frequency = 2437
    }

    private fun wifi() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private fun cm() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

/** Network.openConnection under Robolectric resolves names through libcore, which a JVM lacks. */
@Implements(Network::class)
class ShadowPhoneNetwork : ShadowNetwork() {
    @Implementation
    protected fun openConnection(url: URL): URLConnection = url.openConnection()
}
