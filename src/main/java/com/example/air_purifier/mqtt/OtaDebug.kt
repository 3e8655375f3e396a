/*
 * Turns MQTT connection state, recent MQTT events and OTA and local-device debug records into
 * readable text lines. formatDebugReport joins them into one report with MQTT, local-device and
 * OTA sections. Each record type has its own lines() extension. Nullable fields go through
 * listOfNotNull, so a missing value adds no line.
 */
package com.example.air_purifier.mqtt

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun MqttConnectionState.debugLabel(): String =
    when (this) {
        MqttConnectionState.Disconnected -> "未连接"
        MqttConnectionState.Connecting -> "连接中"
        is MqttConnectionState.Connected -> "已连接"
        is MqttConnectionState.Failed -> "失败：$message"
        is MqttConnectionState.NeedsCustomerService -> "未激活，请联系客服"
    }

/**
 * Null or empty gives a dash, and up to 8 characters shows only the length. Anything longer keeps
 * the first and last four characters: a 12-character "abcdefghijkl" becomes "abcd…ijkl（12）".
 */
fun maskSecret(value: String?): String {
    if (value.isNullOrEmpty()) return "—"
    if (value.length <= 8) return "****（${value.length}）"
    return "${value.take(4)}…${value.takeLast(4)}（${value.length}）"
}

fun MqttDebugEvent.line(): String {
    // A new SimpleDateFormat is created on each call, so no formatter instance is shared. atMs is
    // shown in the default time zone.
    val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date(atMs))
    return "$time $name：$detail"
}

fun formatDebugReport(
    mqttState: MqttConnectionState,
    mqttClientId: String?,
    mqttEvents: List<MqttDebugEvent> = emptyList(),
    ota: OtaSessionDebug?,
    local: OtaLocalDebug,
): String = buildString {
    appendLine("【MQTT】")
    appendLine("状态：${mqttState.debugLabel()}")
    // A Connected state carries its own clientId, which is used instead of the mqttClientId
    // argument. In any other state, the argument is printed only if it is not blank.
    when (mqttState) {
        is MqttConnectionState.Connected -> appendLine("clientId：${mqttState.clientId}")
        else -> {
            if (!mqttClientId.isNullOrBlank()) {
                appendLine("clientId：$mqttClientId")
            }
        }
    }
    if (mqttEvents.isNotEmpty()) {
        appendLine("事件：")
        // asReversed lists the events from last to first, so if the list is kept in arrival order,
        // the newest event is shown first.
        mqttEvents.asReversed().forEach { appendLine(it.line()) }
    }

    appendLine()
    appendLine("【本机】")
    local.lines().forEach { appendLine(it) }

    appendLine()
    appendLine("【OTA】")
    if (ota == null) {
        appendLine("尚未请求 OTA")
    } else {
        ota.lines().forEach { appendLine(it) }
    }
}

fun OtaLocalDebug.lines(): List<String> = listOfNotNull(
    "机型：$boardName",
    "系统：$androidVersion（API $sdkInt）",
    "App：$versionName",
    "语言：$language",
    "MAC：$mac",
    "UUID：$uuid",
    "IP：$ip",
    rssi?.let { "Wi-Fi RSSI：$it dBm" },
    channel?.let { "Wi-Fi 信道：$it" },
    "芯片：$chipModelName · $cpuCores 核 · ABI $cpuFeatures",
    "屏幕：$displayWidth×$displayHeight",
    "存储：$flashSize B",
    "空闲堆：$freeHeap B",
    "更新时间：$compileTime",
    "签名 SHA-256：$signerSha256",
)

fun OtaSessionDebug.lines(): List<String> = buildList {
    addAll(
        listOfNotNull(
            "请求时间：${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(fetchedAtMs))}",
            "URL：$otaUrl",
            "HTTP：${httpCode ?: "—"}",
            error?.let { "结果：$it" },
        ),
    )
    // Server-provided fields come after the request metadata and before the request and response
    // bodies.
    if (server != null) addAll(server.lines())
    requestJson?.takeIf { it.isNotBlank() }?.let { add("POST JSON：\n$it") }
    responseJson?.takeIf { it.isNotBlank() }?.let { add("Response JSON：\n$it") }
    // 无有效 responseJson 时，以 rawPreview 代替
    if (rawPreview != null && responseJson.isNullOrBlank() && rawPreview.isNotBlank()) {
        add("Response JSON：\n$rawPreview")
    }
}

/**
 * A firmwareUrl that is present but blank still gets a line, shown as （空）. This keeps it distinct
 * from a null value, which adds no line.
 */
fun OtaServerDebug.lines(): List<String> = listOfNotNull(
    serverTimestamp?.let { "server_time：$it" },
    timeZone?.let { "时区：$it" },
    timezoneOffset?.let { "时区偏移：$it 分钟" },
    firmwareVersion?.let { "固件版本：$it" },
    firmwareUrl?.let { "固件 URL：${it.ifBlank { "（空）" }}" },
    websocketUrl?.let { "WebSocket：$it" },
    websocketTokenMasked?.let { "WebSocket token：$it" },
    mqttEndpoint?.let { "MQTT endpoint：$it" },
    mqttClientId?.let { "MQTT client_id：$it" },
    mqttUsername?.let { "MQTT username：$it" },
    mqttPassword?.let { "MQTT password：$it" },
    mqttPublishTopic?.let { "publish_topic：$it" },
    mqttSubscribeTopic?.let { "subscribe_topic：$it" },
    activationCode?.let { "activation.code：$it" },
    activationMessage?.let { "activation.message：$it" },
    activationChallenge?.let { "activation.challenge：$it" },
    activationTimeoutMs?.let { "activation.timeout_ms：$it" },
)
