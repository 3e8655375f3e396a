/*
 * Collects cloud communication events into a bounded in-memory list published as a StateFlow. add
 * always records connection events. addTraffic records send/receive lines only while capture is
 * on. The capture flag is persisted to shared preferences once bind has supplied them. Every line
 * is redacted and truncated before storage. formatReport renders connection state plus events
 * grouped by direction, newest first.
 */
package com.example.air_purifier.net

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 云侧通信结构化日志（https / voice ws / 连接状态），通过 [events] 订阅。
 */
object AppCommLog {
    /**
     * Once 500 events are held, each new one drops the oldest.
     */
    private const val MAX = 500
    private const val PREFS_NAME = "xinjia_settings_v1"
    private const val KEY_CAPTURE = "debug_comm_capture"

    /**
     * Ids start at 1 and are unique across threads.
     */
    private val nextId = AtomicLong(1L)
    /**
     * Formats time of day only, in the device's default time zone.
     */
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.US)
    /**
     * Serialises the read-append-trim of _events so that concurrent appends are not lost.
     */
    private val lock = Any()

    private val _events = MutableStateFlow<List<AppCommEvent>>(emptyList())
    val events: StateFlow<List<AppCommEvent>> = _events.asStateFlow()

    /** 是否采集收发快照（默认关，持久化到偏好设置）。 */
    private val _captureEnabled = MutableStateFlow(false)
    val captureEnabled: StateFlow<Boolean> = _captureEnabled.asStateFlow()

    /**
     * Volatile, so prefs set by bind is visible to callers on other threads.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    fun bind(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs = p
        // Overwrites any value set through setCaptureEnabled before bind.
        _captureEnabled.value = p.getBoolean(KEY_CAPTURE, false)
    }

    fun setCaptureEnabled(enabled: Boolean) {
        _captureEnabled.value = enabled
        // Before bind, prefs is null and the change stays in memory only.
        prefs?.edit()?.putBoolean(KEY_CAPTURE, enabled)?.apply()
    }

    /** 连接事件（始终记录）。 */
    fun add(channel: String, line: String) {
        append(channel, line, AppCommDirection.LINK)
    }

    /** 收发快照；受 [captureEnabled] 控制。 */
    fun addTraffic(channel: String, line: String) {
        // The check runs before redaction, so disabled capture skips all of that work.
        if (!_captureEnabled.value) return
        append(channel, line, inferDirection(line))
    }

    private fun append(channel: String, line: String, direction: AppCommDirection) {
        val event = AppCommEvent(
            id = nextId.getAndIncrement(),
            atMs = System.currentTimeMillis(),
            channel = channel,
            line = redact(line),
            direction = direction,
        )
        synchronized(lock) {
            // takeLast keeps the newest MAX entries. Example: 500 held plus 1 gives 501, and the
            // first is dropped.
            _events.value = (_events.value + event).takeLast(MAX)
        }
    }

    fun formatEvent(event: AppCommEvent): String =
        "${clock.format(Date(event.atMs))} [${directionLabel(event.direction)}][${event.channel}] ${event.line}"

    /**
     * 诊断报告：当前云状态 + 分段发送/接收/连接，最新在前。
     */
    fun formatReport(
        https: CloudConnectionState,
        ws: CloudConnectionState,
        apiBase: String,
        wsUrl: String,
        sessionLines: List<String>,
    ): String = buildString {
        appendLine("HTTPS: ${debugLabel(https)}")
        appendLine("API: $apiBase")
        appendLine("WS: ${debugLabel(ws)}")
        appendLine("WS URL: $wsUrl")
        sessionLines.forEach(::appendLine)
        appendLine()
        appendGrouped("发送", AppCommDirection.SEND)
        appendGrouped("接收", AppCommDirection.RECV)
        appendGrouped("连接", AppCommDirection.LINK)
    }

    private fun StringBuilder.appendGrouped(title: String, direction: AppCommDirection) {
        // filter makes a fresh list. asReversed then views it newest first.
        val list = _events.value.filter { it.direction == direction }.asReversed()
        appendLine("—— $title ${list.size} ——")
        if (list.isEmpty()) {
            appendLine("(无)")
        } else {
            list.forEach { appendLine(formatEvent(it)) }
        }
        appendLine()
    }

    /**
     * A trimmed, case-insensitive RECV or SEND prefix wins. Otherwise " -> " means received, e.g.
     * "GET /a -> 200". Anything else counts as sent.
     */
    private fun inferDirection(line: String): AppCommDirection {
        val t = line.trim()
        return when {
            t.startsWith("RECV", ignoreCase = true) -> AppCommDirection.RECV
            t.startsWith("SEND", ignoreCase = true) -> AppCommDirection.SEND
            t.contains(" -> ") -> AppCommDirection.RECV
            else -> AppCommDirection.SEND
        }
    }

    private fun directionLabel(direction: AppCommDirection): String = when (direction) {
        AppCommDirection.SEND -> "发送"
        AppCommDirection.RECV -> "接收"
        AppCommDirection.LINK -> "连接"
    }

    /**
     * Keeps "Bearer " and masks the following non-space run.
     */
    private val TOKEN_HEADER = Regex("(?i)(Bearer\\s+)\\S+")
    /**
     * Masks only quoted string values of the listed keys. Numeric or null values pass through
     * unchanged.
     */
    private val SECRET_JSON = Regex(
        "(?i)(\"(?:accessToken|refreshToken|access_token|refresh_token|token|password|code|devCode|authorization|installationBearer)\"\\s*:\\s*\")[^\"]+\""
    )

    private fun redact(raw: String): String {
        var s = raw
        s = TOKEN_HEADER.replace(s, "$1***")
        s = SECRET_JSON.replace(s, "$1***\"")
        // Truncation runs after masking, so the cut cannot expose a secret. The result is 400
        // characters plus an ellipsis.
        if (s.length > 400) s = s.take(400) + "…"
        return s
    }
}

/** 诊断报告用的连接状态标签。 */
internal fun debugLabel(state: CloudConnectionState): String = when (state) {
    CloudConnectionState.Disconnected -> "disconnected"
    CloudConnectionState.Connecting -> "connecting"
    is CloudConnectionState.Connected -> "connected(${state.via})"
    is CloudConnectionState.Failed -> "failed(${state.message})"
}
