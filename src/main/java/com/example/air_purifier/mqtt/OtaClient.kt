/*
 * Samples local Android state into a device report, POSTs it as JSON to the OTA address, and turns
 * the reply into MQTT credentials, an activation outcome or a failure. fetch drives the flow:
 * collectSnapshot fills an OtaSnapshot, toJson serialises it, httpPost sends it, and parse and
 * parseServerDebug read the reply. An exception from the HTTP step becomes a Failed result instead
 * of propagating. Each OtaFetch also carries the pretty-printed request, the response and the
 * local sample for debugging. localDebug runs only the sampling half, and the object keeps no
 * mutable state between calls.
 */
package com.example.air_purifier.mqtt

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.util.Log
import android.view.WindowManager
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.net.HttpURLConnection
import org.json.JSONArray
import org.json.JSONObject

/**
 * xiaozhi 协议的 OTA POST：上报本机信息，获取 MQTT 配置。
 */
object OtaClient {
    private const val TAG = "OtaClient"
    /**
     * WifiInfo reports this value when it has no signal reading; wifiRadio maps it to null so the
     * rssi key is left out of the board JSON.
     */
    private const val INVALID_RSSI = -127
    const val OTA_TLS_NAME = "api.ota-server.example"
    /**
     * OTA_TLS_NAME is declared first: a constant cannot refer to one declared below it.
     */
    const val OTA_URL = "https://$OTA_TLS_NAME/xiaozhi/ota/"
    /** The one setting for the OTA address: system property `ota.url`, else [OTA_URL]. */
    val otaUrl: String get() = System.getProperty("ota.url")?.takeIf { it.isNotBlank() } ?: OTA_URL

    /**
     * The connect timeout bounds connection setup and the read timeout bounds each read of the
     * reply; either one firing throws inside httpPost, and fetch reports it as a Failed result.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /** 仅构建 OTA POST body 所用的本地环境采样（不发起网络）。 */
    fun localDebug(context: Context): OtaLocalDebug {
        // Uses the same sampling path as fetch, so the values shown match what a POST made now
        // would carry.
        val app = context.applicationContext
        return collectSnapshot(app, OtaIdentity(app)).toLocalDebug()
    }

    fun fetch(context: Context): OtaFetch {
        val app = context.applicationContext
        val identity = OtaIdentity(app)
        val snapshot = collectSnapshot(app, identity)
        val localDebug = snapshot.toLocalDebug()
        // The body is serialised once: the compact string is what gets sent, and the indented copy
        // is used only for logs and the debug record.
        val bodyStr = snapshot.toJson().toString()
        val formattedBody = prettyJson(bodyStr)

        Log.i(
            TAG,
            "POST $otaUrl Device-Id=${snapshot.mac} Client-Id=${snapshot.uuid} " +
                "lang=${snapshot.language} model=${snapshot.boardName} ver=${snapshot.versionName}",
        )
        logLong(TAG, "OTA POST JSON", formattedBody)

        // Any exception from the request, such as a malformed URL, an unreachable host or a
        // timeout, is caught here and returned as Failed with httpCode null, so parse never runs.
        val http = try {
            httpPost(bodyStr, snapshot)
        } catch (e: Exception) {
            // Falls back to the class name when the exception carries no message, so the user text
            // never ends in "null".
            val err = e.message ?: e.javaClass.simpleName
            Log.e(TAG, "OTA request failed: $err", e)
            return OtaFetch(
                result = OtaResult.Failed("获取服务器配置失败：$err"),
                debug = OtaSessionDebug(
                    fetchedAtMs = System.currentTimeMillis(),
                    otaUrl = otaUrl,
                    httpCode = null,
                    error = err,
                    requestJson = formattedBody,
                    responseJson = null,
                    rawPreview = null,
                    local = localDebug,
                    server = null,
                ),
            )
        }

        // The debug record keeps the unredacted reply; only the log line below goes through
        // redactForLog.
        val responseFormatted = prettyJson(http.body)
        logLong(TAG, "OTA HTTP ${http.code} JSON", prettyJson(redactForLog(http.body)))

        val result = parse(http)
        // Non-Ready outcomes copy their user-facing text into debug.error, so the debug view shows
        // the same message the user sees.
        val errMsg = when (result) {
            is OtaResult.Failed -> result.message
            is OtaResult.NeedsCustomerService -> result.userMessage
            is OtaResult.Ready -> null
        }
        return OtaFetch(
            result = result,
            debug = OtaSessionDebug(
                fetchedAtMs = System.currentTimeMillis(),
                otaUrl = otaUrl,
                httpCode = http.code,
                error = errMsg,
                requestJson = formattedBody,
                responseJson = responseFormatted.takeIf { it.isNotBlank() },
                rawPreview = responseFormatted.takeIf { it.isNotBlank() },
                local = localDebug,
                server = parseServerDebug(http.body),
            ),
        )
    }

    /** 日志用：隐去应答中的 MQTT 密码与 websocket token。 */
    private fun redactForLog(body: String): String {
        // A body that is not a JSON object is logged unchanged; otherwise a parsed copy has its
        // two secrets masked and the caller's string is left as it was.
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return body
        root.optJSONObject("mqtt")?.let { m ->
            if (m.has("password")) m.put("password", maskSecret(m.optString("password")))
        }
        root.optJSONObject("websocket")?.let { w ->
            if (w.has("token")) w.put("token", maskSecret(w.optString("token")))
        }
        return root.toString()
    }

    internal fun parseServerDebug(body: String): OtaServerDebug? {
        val root = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val serverTime = root.optJSONObject("server_time")
        val firmware = root.optJSONObject("firmware")
        val websocket = root.optJSONObject("websocket")
        val mqtt = root.optJSONObject("mqtt")
        val activation = root.optJSONObject("activation")

        // Returns null both for a non-JSON body and for an object with none of the five known
        // sections, so callers get no record that would be all nulls.
        if (serverTime == null && firmware == null && websocket == null && mqtt == null && activation == null) {
            return null
        }

        // The "null" check drops a JSON null timestamp. The time zone is read from either key
        // spelling. The has() checks make a missing offset or timeout give null rather than
        // optInt's default of 0.
        return OtaServerDebug(
            serverTimestamp = serverTime?.opt("timestamp")?.toString()?.takeIf { it != "null" },
            timeZone = serverTime?.optString("timeZone")?.takeIf { it.isNotBlank() }
                ?: serverTime?.optString("timezone")?.takeIf { it.isNotBlank() },
            timezoneOffset = serverTime?.takeIf { it.has("timezone_offset") }?.optInt("timezone_offset"),
            firmwareVersion = firmware?.optString("version")?.takeIf { it.isNotBlank() },
            firmwareUrl = firmware?.optString("url"),
            websocketUrl = websocket?.optString("url")?.takeIf { it.isNotBlank() },
            websocketTokenMasked = websocket?.optString("token")?.takeIf { it.isNotBlank() }?.let { maskSecret(it) },
            mqttEndpoint = mqtt?.optString("endpoint")?.takeIf { it.isNotBlank() },
            mqttClientId = mqtt?.optString("client_id")?.takeIf { it.isNotBlank() },
            mqttUsername = mqtt?.optString("username")?.takeIf { it.isNotBlank() },
            mqttPassword = mqtt?.optString("password")?.takeIf { it.isNotBlank() },
            mqttPublishTopic = mqtt?.optString("publish_topic")?.takeIf { it.isNotBlank() },
            mqttSubscribeTopic = mqtt?.optString("subscribe_topic")?.takeIf { it.isNotBlank() },
            activationCode = activation?.optString("code")?.takeIf { it.isNotBlank() },
            activationMessage = activation?.optString("message")?.takeIf { it.isNotBlank() },
            activationChallenge = activation?.optString("challenge")?.takeIf { it.isNotBlank() },
            activationTimeoutMs = activation?.takeIf { it.has("timeout_ms") }?.optInt("timeout_ms"),
        )
    }

    /**
     * Order of precedence: an activation section wins over everything, even a non-2xx status or a
     * missing mqtt block. The HTTP status comes next, then whether the reply is JSON, then the
     * MQTT fields.
     */
    internal fun parse(http: HttpTextResponse): OtaResult {
        val json = runCatching { JSONObject(http.body) }.getOrNull()

        // An explicit "activation": null counts as absent. A non-object value, such as a string,
        // gives null from optJSONObject, so code, message and challenge all become empty strings,
        // yet the result is still NeedsCustomerService.
        if (json != null && json.has("activation") && !json.isNull("activation")) {
            val activation = json.optJSONObject("activation")
            val code = activation?.optString("code").orEmpty()
            val message = activation?.optString("message").orEmpty()
            val challenge = activation?.optString("challenge").orEmpty()
            Log.w("OtaClient", "OTA activation: code=$code challenge=$challenge message=$message")
            return OtaResult.NeedsCustomerService(
                code = code,
                serverMessage = message,
                challenge = challenge,
            )
        }

        // A non-JSON 500 reply is reported by its HTTP code, because the status check runs before
        // the JSON check.
        if (http.code !in 200..299) {
            return OtaResult.Failed("获取服务器配置失败：HTTP ${http.code}")
        }
        if (json == null) {
            return OtaResult.Failed("获取服务器配置失败：应答不是 JSON")
        }

        val mqtt = json.optJSONObject("mqtt")
            ?: return OtaResult.Failed("云端未返回 MQTT 地址")
        // The endpoint and client id are trimmed, while the username and password are kept
        // verbatim, so surrounding spaces stay part of the credential.
        val endpoint = mqtt.optString("endpoint").orEmpty().trim()
        val clientId = mqtt.optString("client_id").orEmpty().trim()
        val username = mqtt.optString("username").orEmpty()
        val password = mqtt.optString("password").orEmpty()

        // All four fields are required; an endpoint made only of whitespace is empty after the
        // trim and fails here.
        if (endpoint.isEmpty() || clientId.isEmpty() || username.isEmpty() || password.isEmpty()) {
            return OtaResult.Failed("云端 MQTT 配置不完整")
        }

        val (host, port) = parseEndpoint(endpoint)
            ?: return OtaResult.Failed("无法解析 MQTT 地址：$endpoint")

        return OtaResult.Ready(
            OtaMqttCredentials(
                host = host,
                port = port,
                clientId = clientId,
                username = username,
                password = password,
            ),
        )
    }

    internal fun parseEndpoint(raw: String): Pair<String, Int>? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        // Whether the scheme is secure is decided before stripping, because only the prefix says
        // which default port applies.
        val secure = value.startsWith("mqtts://", ignoreCase = true)
        val stripped = value
            .removePrefix("mqtt://")
            .removePrefix("mqtts://")
            .removePrefix("MQTT://")
            .removePrefix("MQTTS://")
        // lastIndexOf makes only the final colon split host from port, so "a:b:1883" gives host
        // "a:b".
        val colon = stripped.lastIndexOf(':')
        if (colon > 0 && colon < stripped.length - 1) {
            val host = stripped.substring(0, colon).trim()
            val port = stripped.substring(colon + 1).trim().toIntOrNull()
            if (host.isNotEmpty() && port in 1..65535) {
                // The range check is false for a null port, so port is non-null at this point.
                return host to port!!
            }
        }
        if (stripped.isEmpty()) return null
        return stripped to if (secure) 8883 else 1883
    }

    private fun collectSnapshot(app: Context, identity: OtaIdentity): OtaSnapshot {
        // If package info cannot be read, the version falls back to "1.0" and the compile time to
        // "n/a" instead of failing the snapshot.
        val packageInfo = runCatching {
            app.packageManager.getPackageInfo(app.packageName, 0)
        }.getOrNull()
        val versionName = packageInfo?.versionName?.takeIf { it.isNotBlank() } ?: "1.0"
        val screen = screenSize(app)
        val wifi = wifiRadio(app)

        return OtaSnapshot(
            mac = identity.getMac(),
            uuid = identity.getUuid(),
            language = Locale.getDefault().toLanguageTag().takeIf { it.isNotBlank() } ?: "zh-CN",
            flashSize = dataPartitionBytes(app),
            freeHeap = Runtime.getRuntime().freeMemory().toString(),
            chipModelName = chipModelName(),
            cpuCores = Runtime.getRuntime().availableProcessors(),
            sdkInt = Build.VERSION.SDK_INT,
            cpuFeatures = cpuFeatureBits(),
            versionName = versionName,
            compileTime = iso8601Utc(packageInfo?.lastUpdateTime ?: 0L),
            androidVersion = "Android/" + Build.VERSION.RELEASE.orEmpty().ifBlank { sdkString() },
            signerSha256 = apkSignerSha256(app),
            displayWidth = screen.first,
            displayHeight = screen.second,
            boardName = phoneModel(),
            ip = wifi.ip ?: localIpv4(),
            rssi = wifi.rssi,
            channel = wifi.channel,
        )
    }

    /** chip_model_name：SOC 型号优先，依次回退 HARDWARE、BOARD、"android"。 */
    private fun chipModelName(): String {
        // SOC_MODEL exists only from API 31; older devices pass an empty string so the list falls
        // through to HARDWARE.
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Build.SOC_MODEL.orEmpty().trim()
        } else {
            ""
        }
        val hw = Build.HARDWARE.orEmpty().trim()
        val board = Build.BOARD.orEmpty().trim()
        // first() cannot run out of candidates because the literal "android" always qualifies;
        // values equal to "unknown" in any case are skipped.
        return listOf(soc, hw, board, "android")
            .first { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
    }

    /** board.name：厂商 + 型号。 */
    private fun phoneModel(): String {
        val brand = Build.BRAND.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        // Brand "Foo" with model "Bar 2" gives "Foo Bar 2", while model "FOO Bar 2" already starts
        // with the brand and is used alone, which avoids a doubled brand.
        val name = when {
            model.isEmpty() -> brand
            brand.isEmpty() -> model
            model.startsWith(brand, ignoreCase = true) -> model
            else -> "$brand $model"
        }
        // Falls back to "purifier-app" only when both the brand and the model are blank.
        return name.trim().takeIf { it.isNotEmpty() } ?: "purifier-app"
    }

    private fun sdkString(): String = Build.VERSION.SDK_INT.toString()

    private fun cpuFeatureBits(): Int {
        var bits = 0
        // Each known ABI sets one bit and unknown ABIs add nothing. A device listing arm64-v8a and
        // armeabi-v7a gives 2 or 1, which is 3.
        Build.SUPPORTED_ABIS.forEach { abi ->
            bits = bits or when (abi) {
                "armeabi-v7a" -> 1 shl 0
                "arm64-v8a" -> 1 shl 1
                "x86" -> 1 shl 2
                "x86_64" -> 1 shl 3
                else -> 0
            }
        }
        return bits
    }

    /** flash_size：应用数据分区总容量。 */
    private fun dataPartitionBytes(app: Context): Long = runCatching {
        // Total size of the filesystem that holds filesDir; any failure reports 0.
        StatFs(app.filesDir.absolutePath).totalBytes
    }.getOrElse { 0L }

    private fun screenSize(app: Context): Pair<Int, Int> {
        // On API 30 and above the maximum window bounds are used. Below that, or when the bounds
        // are empty, displayMetrics is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val bounds = app.getSystemService(WindowManager::class.java)?.maximumWindowMetrics?.bounds
            if (bounds != null && bounds.width() > 0 && bounds.height() > 0) {
                return bounds.width() to bounds.height()
            }
        }
        val dm = app.resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    /** compile_time：UTC（Z）。 */
    private fun iso8601Utc(epochMs: Long): String {
        // A zero time from missing package info gives "n/a". A new formatter is made on each call
        // because SimpleDateFormat keeps mutable state.
        if (epochMs <= 0L) return "n/a"
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMs))
    }

    /** elf_sha256：签名证书 SHA-256（无信息为 "0"）。 */
    private fun apkSignerSha256(app: Context): String {
        // API 28 and above read signingInfo, older levels read the deprecated signatures; either
        // way only the first signer is hashed, and any failure yields "0".
        val signing = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                app.packageManager.getPackageInfo(
                    app.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                ).signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SIGNATURES)
                    .signatures?.firstOrNull()?.toByteArray()
            }
        }.getOrNull()

        val der = signing ?: return "0"
        return MessageDigest.getInstance("SHA-256")
            .digest(der)
            .joinToString(separator = "") { b -> "%02x".format(b.toInt() and 0xff) }
    }

    /**
     * Every field defaults to null, so WifiRadio() means no Wi-Fi data and the board JSON omits
     * rssi and channel.
     */
    private data class WifiRadio(
        val ip: String? = null,
        val rssi: Int? = null,
        val channel: Int? = null,
    )

    /**
     * Any exception, for example a missing permission or service, yields an empty WifiRadio
     * instead of failing the snapshot.
     */
    private fun wifiRadio(app: Context): WifiRadio = runCatching {
        @Suppress("DEPRECATION")
        val wifiManager = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val info = wifiManager.connectionInfo ?: return@runCatching WifiRadio()

        /**
         * The int holds the address with the lowest byte first: 0x0101A8C0 formats as 192.168.1.1.
         * A value of 0 means there is no address and maps to null.
         */
        val ipInt = info.ipAddress
        val ip = if (ipInt != 0) {
            String.format(
                Locale.US,
                "%d.%d.%d.%d",
                ipInt and 0xff,
                ipInt shr 8 and 0xff,
                ipInt shr 16 and 0xff,
                ipInt shr 24 and 0xff,
            )
        } else {
            null
        }
        val rssi = if (info.rssi != INVALID_RSSI) info.rssi else null
        val channel = channelFromFrequency(info.frequency)
        WifiRadio(ip = ip, rssi = rssi, channel = channel)
    }.getOrDefault(WifiRadio())

    /**
     * 2.4 GHz: 2437 gives (2437-2407)/5 = 6, and 2484 is the one special case, channel 14. 5 GHz:
     * 5180 gives 36. Any other frequency, including 0, gives null.
     */
    private fun channelFromFrequency(freq: Int): Int? = when (freq) {
        in 2412..2472 -> (freq - 2407) / 5
        2484 -> 14
        in 5000..5900 -> (freq - 5000) / 5
        else -> null
    }

    private fun localIpv4(): String = runCatching {
        // Addresses from all interfaces are flattened in the order the system returns them, and
        // the first IPv4 address that is not loopback is taken.
        NetworkInterface.getNetworkInterfaces()
            ?.toList()
            ?.flatMap { it.inetAddresses.toList() }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    }.getOrNull()?.takeIf { it.isNotBlank() } ?: "0.0.0.0"

    private fun httpPost(body: String, snapshot: OtaSnapshot): HttpTextResponse {
        // The Device-Id, Client-Id and Accept-Language headers repeat values from the body, and
        // Activation-Version matches the body's "version" of 2.
        val conn = (URL(otaUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            doInput = true
            doOutput = true
            instanceFollowRedirects = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Device-Id", snapshot.mac)
            setRequestProperty("Client-Id", snapshot.uuid)
            setRequestProperty("Accept-Language", snapshot.language)
            setRequestProperty("Activation-Version", "2")
            setRequestProperty(
                "User-Agent",
                "purifier-app/${snapshot.versionName} (Linux; ${snapshot.androidVersion}; ${snapshot.boardName})",
            )
        }
        // disconnect runs even when writing or reading throws; the exception still reaches fetch.
        try {
            // The body is fully written and the stream closed before responseCode is read, since
            // reading the code sends the request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Non-2xx replies are read from errorStream. If that is null, inputStream is tried,
            // which throws for error codes, and fetch reports that as a failure.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
            return HttpTextResponse(code = code, body = responseText)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Tries a JSON object first, then an array, and otherwise returns the input as given; blank
     * input is returned untrimmed.
     */
    private fun prettyJson(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return raw
        return runCatching { JSONObject(trimmed).toString(2) }
            .recoverCatching { JSONArray(trimmed).toString(2) }
            .getOrDefault(raw)
    }

    /** Android Log 单条约 4KB，OTA 整段 JSON 需分行打印。 */
    private fun logLong(tag: String, label: String, text: String) {
        // 3500 stays under the roughly 4 KB limit per log entry and leaves room for the label and
        // part counter.
        val maxChunk = 3500
        if (text.length <= maxChunk) {
            Log.i(tag, "$label\n$text")
            return
        }
        var index = 0
        var part = 1
        // Ceiling division: 8000 characters give (8000+3499)/3500 = 3 parts of 3500, 3500 and
        // 1000.
        val total = (text.length + maxChunk - 1) / maxChunk
        while (index < text.length) {
            val end = minOf(index + maxChunk, text.length)
            Log.i(tag, "$label (${part}/$total)\n${text.substring(index, end)}")
            index = end
            part++
        }
    }

    /**
     * Internal like parse and parseServerDebug, so code in the same module can pass parse a
     * response without a network call.
     */
    internal data class HttpTextResponse(
        val code: Int,
        val body: String,
    )

    /** OTA POST body 所需的本机信息。 */
    private data class OtaSnapshot(
        val mac: String,
        val uuid: String,
        val language: String,
        val flashSize: Long,
        val freeHeap: String,
        val chipModelName: String,
        val cpuCores: Int,
        val sdkInt: Int,
        val cpuFeatures: Int,
        val versionName: String,
        val compileTime: String,
        val androidVersion: String,
        val signerSha256: String,
        val displayWidth: Int,
        val displayHeight: Int,
        val boardName: String,
        val ip: String,
        val rssi: Int?,
        val channel: Int?,
    ) {
        /**
         * rssi and channel are added only when known. In the outer object chip_info.model is fixed
         * at 0, minimum_free_heap_size carries the JVM's free memory as a string, idf_version
         * carries the Android version, and partition_table is always an empty array.
         */
        fun toJson(): JSONObject {
            val jsonBoard = JSONObject()
                .put("type", "purifier-android")
                .put("name", boardName)
                .put("ip", ip)
                .put("mac", mac)
            rssi?.let { jsonBoard.put("rssi", it) }
            channel?.let { jsonBoard.put("channel", it) }

            return JSONObject()
                .put("version", 2)
                .put("language", language)
                .put("flash_size", flashSize)
                .put("minimum_free_heap_size", freeHeap)
                .put("mac_address", mac)
                .put("uuid", uuid)
                .put("chip_model_name", chipModelName)
                .put(
                    "chip_info",
                    JSONObject()
                        .put("model", 0)
                        .put("cores", cpuCores)
                        .put("revision", sdkInt)
                        .put("features", cpuFeatures),
                )
                .put(
                    "application",
                    JSONObject()
                        .put("name", "purifier-app")
                        .put("version", versionName)
                        .put("compile_time", compileTime)
                        .put("idf_version", androidVersion)
                        .put("elf_sha256", signerSha256),
                )
                .put("partition_table", JSONArray())
                .put("ota", JSONObject().put("label", "app"))
                .put(
                    "display",
                    JSONObject()
                        .put("monochrome", false)
                        .put("width", displayWidth)
                        .put("height", displayHeight),
                )
                .put("board", jsonBoard)
        }

        /**
         * Copies each snapshot field one-to-one, so the debug view shows the same values that
         * toJson sends.
         */
        fun toLocalDebug(): OtaLocalDebug = OtaLocalDebug(
            mac = mac,
            uuid = uuid,
            language = language,
            flashSize = flashSize,
            freeHeap = freeHeap,
            chipModelName = chipModelName,
            cpuCores = cpuCores,
            sdkInt = sdkInt,
            cpuFeatures = cpuFeatures,
            versionName = versionName,
            compileTime = compileTime,
            androidVersion = androidVersion,
            signerSha256 = signerSha256,
            displayWidth = displayWidth,
            displayHeight = displayHeight,
            boardName = boardName,
            ip = ip,
            rssi = rssi,
            channel = channel,
        )
    }
}
