package com.example.air_purifier.provision

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.annotation.RequiresApi
import com.example.air_purifier.R

/**
 * Присоединяет телефон к заданной Wi-Fi сети.
 *
 * API 29+ — через WifiNetworkSpecifier.
 * Ниже — через WifiManager.addNetwork + enableNetwork + reconnect
 * с ожиданием сети через registerNetworkCallback.
 *
 * После успеха процесс-трафик привязывается к этой сети (bindProcessToNetwork).
 *
 * На успех вызывается [onOk]; на провал — [onFail] с текстом
 * R.string.wifi_connect_failed.
 */
class WifiJoiner(context: Context) {

    private val app = context.applicationContext
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val main = Handler(Looper.getMainLooper())

    private var callback: ConnectivityManager.NetworkCallback? = null
    private var timeout: Runnable? = null

    fun release() {
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        runCatching { cm.bindProcessToNetwork(null) }
    }

    fun join(ssid: String, password: String, onOk: () -> Unit, onFail: (String) -> Unit) {
        // Clears any earlier callback, timeout and process binding so only one join is in flight
        // at a time.
        release()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            joinModern(ssid, password, onOk, onFail)
        } else {
            @Suppress("DEPRECATION")
            joinLegacy(ssid, password, onOk, onFail)
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun joinModern(ssid: String, password: String, onOk: () -> Unit, onFail: (String) -> Unit) {
        val specBuilder = WifiNetworkSpecifier.Builder().setSsid(ssid)
        // Пароль WPA2-PSK; для открытой сети просто не передаём passphrase.
        if (password.length in 8..63) specBuilder.setWpa2Passphrase(password)
        val spec = specBuilder.build()

        // Removing the INTERNET capability lets the request match an access point that has no
        // internet uplink.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(spec)
            .build()

        val cb = object : ConnectivityManager.NetworkCallback() {
            // Both outcomes are settled on the main thread, where the timeout runs; the first one
            // clears or keeps [callback], and a later one for a callback no longer current is dropped.
            override fun onAvailable(network: Network) {
                main.post {
                    if (callback !== this) return@post
                    cm.bindProcessToNetwork(network)
                    finishOk(onOk)
                }
            }
            override fun onUnavailable() {
                main.post { if (callback === this) finishFail(app.getString(R.string.wifi_connect_failed, ssid), onFail) }
            }
        }
        callback = cb
        // The timeout is armed before the request so that a quick success finds it and cancels it.
        // Otherwise a failure would fire later.
        armTimeout(ssid, onFail)
        cm.requestNetwork(request, cb)
    }

    @Suppress("DEPRECATION")
    private fun joinLegacy(ssid: String, password: String, onOk: () -> Unit, onFail: (String) -> Unit) {
        val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val cfg = WifiConfiguration().apply {
            // WifiConfiguration expects the SSID and passphrase wrapped in double quotes.
            SSID = "\"$ssid\""
            if (password.length in 8..63) preSharedKey = "\"$password\""
            else allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        }
        // addNetwork returns -1 when the configuration is rejected.
        val netId = wm.addNetwork(cfg)
        if (netId == -1) {
            // сеть не удалось добавить — сообщаем о провале сразу
            onFail(app.getString(R.string.wifi_connect_failed, ssid))
            return
        }
        wm.disconnect()
        wm.enableNetwork(netId, true)
        wm.reconnect()

        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Any Wi-Fi network can trigger this callback, so only a matching SSID counts.
            // Otherwise it keeps waiting until the timeout. Settled on the main thread, as above.
            override fun onAvailable(network: Network) {
                main.post {
                    val current = WifiInfoHelper.getConnectedWifi(app)
                    if (callback === this && current?.ssid.equals(ssid, ignoreCase = true)) {
                        cm.bindProcessToNetwork(network)
                        finishOk(onOk)
                    }
                }
            }
        }
        callback = cb
        // This path has no onUnavailable, so the timeout is the only way it can fail.
        armTimeout(ssid, onFail)
        cm.registerNetworkCallback(request, cb)
    }

    private fun armTimeout(ssid: String, onFail: (String) -> Unit) {
        val r = Runnable { finishFail(app.getString(R.string.wifi_connect_failed, ssid), onFail) }
        timeout = r
        main.postDelayed(r, JOIN_TIMEOUT_MS)
    }

    private fun finishOk(onOk: () -> Unit) {
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        main.post { onOk() }
    }

    private fun finishFail(message: String, onFail: (String) -> Unit) {
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        // Returns process traffic to the default network after a failed join.
        runCatching { cm.bindProcessToNetwork(null) }
        main.post { onFail(message) }
    }

    companion object {
        /**
         * 18 seconds before the join is reported as failed.
         */
        private const val JOIN_TIMEOUT_MS = 18_000L
    }
}
