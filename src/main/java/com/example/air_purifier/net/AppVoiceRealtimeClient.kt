/*
 * Keeps one voice WebSocket at a time. connect closes any previous socket, authenticates with the
 * session's access token and passes each JSON text frame to onEvent. The send methods write hello,
 * turn, PCM and audio_end frames to whichever socket is current. Link status and the comm log are
 * updated at each transition. Callbacks from a socket that a later connect has replaced are
 * ignored, and sends made while no socket is held are logged but dropped.
 */
package com.example.air_purifier.net

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

class AppVoiceRealtimeClient(
    context: Context,
    private val session: AuraSessionStore,
    http: OkHttpClient
) {
    private val appContext = context.applicationContext
    /**
     * A zero read timeout means an idle voice stream is not cut off for silence, and the 20-second
     * ping keeps the link alive meanwhile.
     */
    private val wsHttp = http.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Volatile because listener callbacks run on OkHttp's threads, while connect, close and the
     * senders run on the caller's thread.
     */
    @Volatile
    private var socket: WebSocket? = null

    /** True once connect() has put a newer socket in [webSocket]'s place. */
    private fun replaced(webSocket: WebSocket): Boolean = socket.let { it != null && it !== webSocket }

    /**
     * True from connect until close, failure or the end of the closing handshake; it does not wait
     * for onOpen.
     */
    val isOpen: Boolean get() = socket != null

    fun connect(
        onEvent: (JSONObject) -> Unit,
        onClosed: (String) -> Unit
    ) {
        // Closing first detaches the old socket. Once the new one is stored below, replaced()
        // makes the old socket's late callbacks do nothing.
        close()
        // Without a token no socket is created, and the caller learns of it only through onClosed.
        val access = session.tokens()?.accessToken ?: run {
            AppLinkStatus.wsFailed("请先登录。")
            AppCommLog.add("WS", "FAIL voice 请先登录")
            onClosed("请先登录。")
            return
        }
        val wsUrl = AuraEndpoints.voiceWsUrl(appContext)
        val req = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $access")
            .build()
        AppLinkStatus.wsConnecting()
        AppCommLog.add("WS", "CONNECT $wsUrl")
        socket = wsHttp.newWebSocket(
            req,
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    AppLinkStatus.wsOpen()
                    AppCommLog.add("WS", "OPEN voice ${response.code}")
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    AppCommLog.addTraffic("WS", "RECV $text")
                    // Text that does not parse as a JSON object is logged above but never reaches
                    // onEvent.
                    runCatching { JSONObject(text) }.getOrNull()?.let(onEvent)
                }

                // Closing with 1000 completes the handshake. The caller's onClosed runs here, and
                // the socket itself is cleared later, in onClosed. A replaced socket's close and
                // failure leave the newer socket, the link status and the caller alone.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    webSocket.close(1000, null)
                    if (replaced(webSocket)) return
                    AppLinkStatus.wsClosed()
                    AppCommLog.add("WS", "CLOSED $code ${reason.ifBlank { "closed" }}")
                    onClosed(reason.ifBlank { "closed" })
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (replaced(webSocket)) return
                    socket = null
                    AppLinkStatus.wsClosed()
                    AppCommLog.add("WS", "CLOSED $code ${reason.ifBlank { "closed" }}")
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (replaced(webSocket)) return
                    socket = null
                    // Falls back to a fixed message when the throwable has none, so status and
                    // onClosed always get text.
                    val msg = t.message ?: "voice ws failed"
                    AppLinkStatus.wsFailed(msg)
                    AppCommLog.add("WS", "FAIL $msg")
                    onClosed(msg)
                }
            }
        )
    }

    /**
     * The language is fixed to zh-CN, and the device id is added only when it is non-blank.
     */
    fun sendHello(sessionId: String, deviceId: String?) {
        val obj = JSONObject()
            .put("type", "hello")
            .put("sessionId", sessionId)
            .put("language", "zh-CN")
        if (!deviceId.isNullOrBlank()) obj.put("deviceId", deviceId)
        sendText(obj.toString())
    }

    /**
     * Every turn is preceded by a hello carrying the session and device, and each turn gets a
     * fresh random idempotency key.
     */
    fun sendTurn(transcript: String, sessionId: String, deviceId: String?) {
        sendHello(sessionId, deviceId)
        sendText(
            JSONObject()
                .put("type", "turn")
                .put("transcript", transcript)
                .put("idempotencyKey", UUID.randomUUID().toString())
                .toString()
        )
    }

    fun sendPcmChunk(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        // The frame is built from a copy of the bytes, and nothing is sent if no socket is held.
        socket?.send(ByteString.of(*bytes.copyOf()))
        // Logged even when no socket exists, so the log can show sends that never left.
        AppCommLog.addTraffic("WS", "SEND pcm ${bytes.size}B")
    }

    fun sendAudioEnd() {
        sendText(JSONObject().put("type", "audio_end").toString())
    }

    /**
     * Order matters: hello, then the whole buffer as one binary frame, then audio_end.
     */
    fun sendAudioAndEnd(bytes: ByteArray, sessionId: String, deviceId: String?) {
        sendHello(sessionId, deviceId)
        sendPcmChunk(bytes)
        sendAudioEnd()
    }

    fun close() {
        val s = socket
        // Clearing the field before closing makes isOpen false at once. The old socket's close
        // callbacks still reach the caller unless a newer socket has been stored by then.
        socket = null
        if (s != null) {
            AppCommLog.add("WS", "CLOSE voice")
        }
        // Any exception thrown by close is swallowed.
        runCatching { s?.close(1000, "bye") }
    }

    private fun sendText(text: String) {
        AppCommLog.addTraffic("WS", "SEND $text")
        socket?.send(text)
    }
}
