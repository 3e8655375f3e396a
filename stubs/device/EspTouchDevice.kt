// Stand-in for a device in SmartConfig (EspTouch) pairing mode, whose firmware is not part of this
// project: it listens on UDP 127.0.0.1:7001 for the credentials the EspTouch stand-in
// (stubs/esptouch) sends ([ssid len][ssid][password len][password][BSSID 6][phone IPv4 4]), keeps
// them, and answers the sender on UDP 18266 with [ssid len + password len][its BSSID, 6][its IPv4, 4].
// Tests and the phone stand-in: start() gives the host to put in the system property `esptouch.target`.
package com.example.air_purifier.devices

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class EspTouchDevice(
    /** The device's MAC (its station BSSID), which the app turns into the device ID. */
    val bssid: String = "a4cf12b4d4e8",
    val ip: String = "192.168.1.50",
) {
    @Volatile var ssid: String? = null; private set
    @Volatile var password: String? = null; private set
    private var socket: DatagramSocket? = null

    fun start(): String {
        val s = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(HOST, LISTEN_PORT)) }
        socket = s
        Thread({ serve(s) }, "esptouch-device").apply { isDaemon = true }.start()
        return HOST
    }

    fun shutdown() { socket?.close() }

    private fun serve(s: DatagramSocket) {
        val buf = ByteArray(512)
        val mac = ByteArray(6) { bssid.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val addr = InetAddress.getByName(ip).address
        while (!s.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { s.receive(p) } catch (_: java.io.IOException) { break }
            val data = p.data.copyOf(p.length)
            val ssidLen = data.getOrNull(0)?.toInt()?.and(0xff) ?: continue
            val pwLen = data.getOrNull(1 + ssidLen)?.toInt()?.and(0xff) ?: continue
            if (data.size < 2 + ssidLen + pwLen) continue
            ssid = String(data, 1, ssidLen, Charsets.UTF_8)
            password = String(data, 2 + ssidLen, pwLen, Charsets.UTF_8)
            val answer = byteArrayOf((ssidLen + pwLen).toByte()) + mac + addr
            runCatching { s.send(DatagramPacket(answer, answer.size, p.address, ANSWER_PORT)) }
        }
    }

    private companion object {
        const val HOST = "127.0.0.1"
        const val LISTEN_PORT = 7001
        const val ANSWER_PORT = 18266
    }
}
