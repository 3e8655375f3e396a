// Stand-in for the EspTouch library's task API (com.espressif.iot.esptouch), which no reachable
// registry serves: only the members EspTouchProvisioner calls. The credentials go out as one UDP
// datagram, repeated, to port 7001 on the host named by the system property `esptouch.target`
// (default 255.255.255.255); each device answers on UDP port 18266 with
// [1 byte][BSSID, 6 bytes][IPv4, 4 bytes].
package com.espressif.iot.esptouch

import android.content.Context
import com.espressif.iot.esptouch.util.TouchNetUtil
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

interface IEsptouchResult {
    val isSuc: Boolean
    val bssid: String?
    val inetAddress: InetAddress?
    val isCancelled: Boolean
}

interface IEsptouchTask {
    fun setPackageBroadcast(broadcast: Boolean)
    fun executeForResults(expectTaskResultCount: Int): List<IEsptouchResult>
    fun interrupt()
}

private data class EsptouchResult(
    override val isSuc: Boolean,
    override val bssid: String? = null,
    override val inetAddress: InetAddress? = null,
    override val isCancelled: Boolean = false,
) : IEsptouchResult

class EsptouchTask(
    private val ssid: ByteArray,
    private val bssid: ByteArray,
    private val password: ByteArray,
    context: Context,
) : IEsptouchTask {
    private val app = context.applicationContext
    private var broadcast = true
    @Volatile private var interrupted = false
    @Volatile private var sockets: List<DatagramSocket> = emptyList()

    override fun setPackageBroadcast(broadcast: Boolean) { this.broadcast = broadcast }

    /** Sends until [expectTaskResultCount] devices answered (≤ 0: as many as answer) or the time is up. */
    override fun executeForResults(expectTaskResultCount: Int): List<IEsptouchResult> {
        val target = InetAddress.getByName(System.getProperty("esptouch.target", "255.255.255.255"))
        val found = LinkedHashMap<String, IEsptouchResult>()
        val listen = DatagramSocket(null).apply { reuseAddress = true; bind(InetSocketAddress(LISTEN_PORT)); soTimeout = 200 }
        val send = DatagramSocket().apply { broadcast = this@EsptouchTask.broadcast }
        sockets = listOf(listen, send)
        try {
            val payload = payload()
            val deadline = System.currentTimeMillis() + TIMEOUT_MS
            var nextSend = 0L
            val buf = ByteArray(64)
            while (!interrupted && System.currentTimeMillis() < deadline) {
                if (System.currentTimeMillis() >= nextSend) {
                    // Each pass sends the whole payload as one plain UDP datagram to a single host
                    // and port. The EspTouch library instead encodes the credentials in the
                    // lengths of many UDP packets.
                    send.send(DatagramPacket(payload, payload.size, target, SEND_PORT))
                    nextSend = System.currentTimeMillis() + SEND_INTERVAL_MS
                }
                val p = DatagramPacket(buf, buf.size)
                try { listen.receive(p) } catch (_: java.net.SocketTimeoutException) { continue }
                // The answer's first byte is never checked here. The EspTouch library accepts an
                // answer only when that byte matches a value derived from the SSID and password
                // lengths it sent.
                if (p.length < 11) continue
                val mac = (1..6).joinToString("") { "%02x".format(buf[it].toInt() and 0xff) }
                found.getOrPut(mac) { EsptouchResult(true, mac, InetAddress.getByAddress(buf.copyOfRange(7, 11))) }
                if (expectTaskResultCount > 0 && found.size >= expectTaskResultCount) break
            }
        } catch (e: java.net.SocketException) {
            if (!interrupted) throw e
        } finally {
            sockets.forEach { it.close() }
        }
        if (interrupted) return listOf(EsptouchResult(isSuc = false, isCancelled = true))
        return found.values.toList().ifEmpty { listOf(EsptouchResult(isSuc = false)) }
    }

    override fun interrupt() {
        interrupted = true
        sockets.forEach { it.close() }
    }

    /** [ssid len][ssid][password len][password][BSSID 6][phone IPv4 4]: the device answers to that IP. */
    private fun payload(): ByteArray = ByteArrayOutputStream().apply {
        write(ssid.size); write(ssid)
        write(password.size); write(password)
        write(bssid.copyOf(6))
        write(TouchNetUtil.getLocalInetAddress(app)?.address?.takeIf { it.size == 4 } ?: ByteArray(4))
    }.toByteArray()

    private companion object {
        const val SEND_PORT = 7001
        const val LISTEN_PORT = 18266
        const val SEND_INTERVAL_MS = 500L
        const val TIMEOUT_MS = 60_000L
    }
}
