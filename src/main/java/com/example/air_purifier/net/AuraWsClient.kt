/*
 * Keeps one WebSocket open to a given URL and retries with growing delays while a connection is
 * wanted. connect() stores the URL and token, sets wantOpen and opens at once; disconnect() clears
 * the flag, drops pending retries and closes the socket. Listener callbacks run on OkHttp threads,
 * update the state flow and link status, and pass text frames to onText. Retries are posted to the
 * main-thread Handler, which calls openNow() again.
 */
package com.example.air_purifier.net

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

/**
 * `/voice/ws` JSON 长连接：连接、Bearer、状态、断线退避重连。
 * 不对协议做深解析；收到文本时转交 [onText]。
 */
class AuraWsClient(
    private val http: OkHttpClient = AuraHttpsClient.defaultClient().newBuilder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Failed is set only on an error while a connection is still wanted.
     */
    private val _state = MutableStateFlow<CloudConnectionState>(CloudConnectionState.Disconnected)
    val state: StateFlow<CloudConnectionState> = _state.asStateFlow()

    /** 收到 WebSocket 文本帧时的回调（在 OkHttp 线程，调用方需切主线程操作 UI）。 */
    var onText: ((String) -> Unit)? = null

    /**
     * Set before the handshake finishes and read from other threads by sendText() and replaced().
     */
    @Volatile
    private var socket: WebSocket? = null
    private var url: String = "wss://api.aircloud.example/api/app/v1/voice/ws"
    private var token: String? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * When false, openNow() and scheduleReconnect() return early, which ends the retry loop.
     */
    private val wantOpen = AtomicBoolean(false)
    private var backoffMs = 1_000L

    /** 建立连接；自动带 Bearer token；断线退避重连（从 1s 起翻倍，30s 上限）。 */
    fun connect(url: String, token: String?) {
        this.url = url
        this.token = token
        wantOpen.set(true)
        // A fresh connect() retries fast again, and calling it while a socket is live replaces
        // that socket.
        backoffMs = 1_000L
        openNow()
    }

    fun disconnect() {
        wantOpen.set(false)
        // Drops any queued openNow() so it cannot reopen the connection after this.
        main.removeCallbacksAndMessages(null)
        socket?.close(1000, "bye")
        // With the field null, replaced() is false for this socket, so its later onClosed or
        // onFailure reports Disconnected because wantOpen is false.
        socket = null
        _state.value = CloudConnectionState.Disconnected
        AppCommLog.add("WS", "CLOSE $url")
    }

    /** 发送 JSON 文本帧；返回是否入队成功。 */
    fun sendText(text: String): Boolean {
        // The field is set when an attempt starts, so a send while Connecting is passed to OkHttp
        // rather than skipped.
        val s = socket
        if (s == null) {
            Log.w(TAG, "send skipped, ws down: $text")
            AppCommLog.addTraffic("WS", "SEND skipped $text")
            return false
        }
        AppCommLog.addTraffic("WS", "SEND $text")
        return s.send(text)
    }

    private fun openNow() {
        if (!wantOpen.get()) return
        // Any earlier socket is cancelled once the new one has taken its place, so only one
        // connection stays live and the old one's failure is seen as replaced.
        val old = socket
        _state.value = CloudConnectionState.Connecting
        AppLinkStatus.wsConnecting()
        AppCommLog.add("WS", "CONNECT $url")
        val req = Request.Builder().url(url).apply {
            // A null or blank token adds no Authorization header.
            val t = token?.trim().orEmpty()
            if (t.isNotEmpty()) header("Authorization", "Bearer $t")
        }.build()
        Log.i(TAG, "connecting $url")
        socket = http.newWebSocket(req, listener)
        old?.cancel()
    }

    /** True once openNow() has put a newer socket in [webSocket]'s place. */
    private fun replaced(webSocket: WebSocket): Boolean = socket.let { it != null && it !== webSocket }

    private fun scheduleReconnect() {
        if (!wantOpen.get()) return
        // Delays run 1s, 2s, 4s, 8s, 16s, then 16s×2=32s coerced to 30s, and 30s after that.
        val delay = backoffMs
        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
        Log.i(TAG, "ws reconnect in ${delay}ms")
        main.postDelayed({ openNow() }, delay)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // Resetting here means the next drop retries after 1s again.
            backoffMs = 1_000L
            _state.value = CloudConnectionState.Connected("ws")
            AppLinkStatus.wsOpen()
            AppCommLog.add("WS", "OPEN ${response.code}")
            Log.i(TAG, "open ${response.code}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            AppCommLog.addTraffic("WS", "RECV $text")
            onText?.invoke(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // 二进制帧仅记录日志，不做处理。
            Log.d(TAG, "binary ${bytes.size} (voc media)")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Echoes the close so the handshake completes and onClosed follows.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            // A socket that openNow() has already replaced is not the live one: its end is left
            // alone, so it schedules no reconnect.
            if (replaced(webSocket)) return
            Log.i(TAG, "closed $code $reason")
            AppCommLog.add("WS", "CLOSED $code $reason")
            // Shown as Connecting, not Failed, since a retry is already scheduled.
            if (wantOpen.get()) {
                _state.value = CloudConnectionState.Connecting
                AppLinkStatus.wsConnecting()
                scheduleReconnect()
            } else {
                _state.value = CloudConnectionState.Disconnected
                AppLinkStatus.wsClosed()
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Without this check, cancelling the old socket would set Failed over the new attempt
            // and schedule a second retry.
            if (replaced(webSocket)) return
            Log.w(TAG, "failure ${t.message}")
            AppCommLog.add("WS", "FAIL ${t.message ?: "ws"}")
            if (wantOpen.get()) {
                _state.value = CloudConnectionState.Failed(t.message ?: "ws")
                AppLinkStatus.wsFailed(t.message ?: "ws")
                scheduleReconnect()
            } else {
                _state.value = CloudConnectionState.Disconnected
                AppLinkStatus.wsClosed()
            }
        }
    }

    companion object {
        private const val TAG = "AuraWs"
    }
}
