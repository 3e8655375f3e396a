/*
 * Wraps the phone app's HTTPS calls to the AURA cloud: phone-OTP and WeChat login, profile, device
 * listing and binding, commands, shares, telemetry, alarm sounds and voice turns. Most public
 * methods go through execute, which has sendOnce build the URL from AuraEndpoints.apiBase, attach
 * a bearer chosen by AuthMode and log the traffic; execute then retries once after a 401, turns
 * unexpected statuses into AuraProblem and parses the JSON body. Tokens, the user id and the
 * installation bearer all live in the shared AuraSessionStore, and connectionState is updated
 * after each success or failure. The installation bearer is obtained lazily from POST
 * installations the first time an installation-level call needs it. The two multipart uploads
 * bypass execute but repeat its refresh-once rule, and every call blocks the calling thread
 * because it uses OkHttp's synchronous execute.
 */
package com.example.air_purifier.net

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.air_purifier.data.TelemetryWindow
import com.example.air_purifier.mqtt.DeviceIds
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 手机 App HTTPS 客户端。
 *
 * - 安装级：`POST installations`（Bootstrap Bearer）
 * - 登录级：登录后返回的 access/refresh token
 */
class AuraAppClient(
    context: Context,
    private val session: AuraSessionStore = AuraSessionStore(context),
    private val http: OkHttpClient = defaultClient(),
) {
    private val appContext = context.applicationContext
    /**
     * Starts as Disconnected; it becomes Connected on any accepted response and Failed on a
     * network error or a rejected 401. Only this class writes it, and observers read it through
     * connectionState.
     */
    private val _connectionState = MutableStateFlow<CloudConnectionState>(CloudConnectionState.Disconnected)
    val connectionState: StateFlow<CloudConnectionState> = _connectionState.asStateFlow()

    /**
     * Checks only that a token pair is stored, not whether the access token is still accepted by
     * the server.
     */
    fun hasAccessToken(): Boolean = session.tokens() != null

    fun accessToken(): String? = session.tokens()?.accessToken

    /**
     * Runs with the installation bearer, so the first call on a fresh install also registers the
     * installation. Missing response fields become "" or 0 through optString and optInt, and a
     * blank devCode becomes null.
     */
    fun requestPhoneOtp(phone: String): AuraPhoneChallenge {
        val body = JSONObject().put("phone", phone)
        val json = execute("POST", "auth/phone/challenges", body, AuthMode.INSTALLATION, expected = setOf(200, 201))
        markConnected()
        return AuraPhoneChallenge(
            challengeId = json.optString("challengeId"),
            phoneMasked = json.optString("phoneMasked"),
            expiresAt = json.optString("expiresAt"),
            retryAfterSeconds = json.optInt("retryAfterSeconds"),
            devCode = json.optString("devCode").ifBlank { null },
        )
    }

    /**
     * The empty JSONObject body is needed because OkHttp refuses a POST without a body, and
     * sendOnce passes a null body straight to Request.Builder.method.
     */
    fun createWechatChallenge(): AuraWechatChallenge {
        val json = execute(
            method = "POST",
            path = AuraEndpoints.AUTH_WECHAT_CHALLENGES,
            body = JSONObject(),
            auth = AuthMode.INSTALLATION,
            expected = setOf(200, 201),
        )
        // Accepts both camelCase and snake_case keys. A response without either key fails here,
        // before connectionState is marked Connected.
        val challengeId = json.optString("challengeId").ifBlank { json.optString("challenge_id") }
        if (challengeId.isBlank()) {
            throw AuraAppException(
                code = "API_RESPONSE_INVALID",
                message = "微信登录：服务端未返回 challengeId。",
            )
        }
        markConnected()
        return AuraWechatChallenge(
            challengeId = challengeId,
            expiresAt = json.optString("expiresAt"),
            authorizationUri = json.optString("authorizationUri").ifBlank {
                json.optString("authorization_uri")
            }.ifBlank { null },
        )
    }

    /**
     * Both values are trimmed before sending. parseTokens throws when no access token comes back,
     * so nothing is saved in that case and the earlier session is kept.
     */
    fun exchangeWechat(challengeId: String, code: String): AuraTokenPair {
        val json = JSONObject()
            .put("challengeId", challengeId.trim())
            .put("code", code.trim())
        val tokens = parseTokens(
            execute("POST", AuraEndpoints.AUTH_WECHAT_EXCHANGE, json, AuthMode.INSTALLATION, expected = setOf(200, 201)),
        )
        session.saveTokens(tokens)
        markConnected()
        return tokens
    }

    /**
     * Uses the default expected set, so only a 200 is accepted. The new token pair replaces any
     * stored pair before the state turns Connected.
     */
    fun verifyPhoneOtp(challengeId: String, code: String): AuraTokenPair {
        val body = JSONObject().put("code", code)
        val json = execute(
            "POST",
            "auth/phone/challenges/$challengeId/verify",
            body,
            AuthMode.INSTALLATION,
        )
        val tokens = parseTokens(json)
        session.saveTokens(tokens)
        markConnected()
        return tokens
    }

    /**
     * Clears only the login tokens; the installation bearer stays, so the next installation-level
     * call does not re-register.
     */
    fun clearUserTokens() {
        session.clearTokens()
        _connectionState.value = CloudConnectionState.Disconnected
    }

    /**
     * Dropping the installation bearer makes the next installation-level call go through POST
     * installations again with the bootstrap bearer.
     */
    fun resetHostCredentials() {
        session.clearInstallationBearer()
        clearUserTokens()
    }

    /**
     * Invoked by invalidateUserSession on the thread that made the failing request, after tokens
     * are already cleared. It is not called by clearUserTokens or logout.
     */
    var onUserSessionInvalid: (() -> Unit)? = null

    fun logout() {
        // Any failure is swallowed, including AUTH_REQUIRED when no token is stored, so the local
        // tokens are cleared whether or not the server call succeeds.
        runCatching {
            execute(
                method = "POST",
                path = "auth/logout",
                body = AuraUserPayload.logout(session.userId()),
                auth = AuthMode.USER,
                expected = setOf(200, 204),
                allowEmpty = true,
            )
        }
        clearUserTokens()
    }

    fun getProfile(): AuraUserProfile {
        // The profile fields are read from the result that AuraUserPayload.mergeResult builds from
        // the response. A missing status defaults to "active".
        val json = AuraUserPayload.mergeResult(
            execute(method = "GET", path = "me", body = null, auth = AuthMode.USER),
        )
        markConnected()
        val profile = AuraUserProfile(
            userId = json.optString("userId"),
            displayName = json.optString("displayName", ""),
            phoneMasked = json.optString("phoneMasked", ""),
            dataZone = json.optString("dataZone"),
            status = json.optString("status", "active"),
        )
        // The user id is kept only when non-blank, so a response without one does not erase a
        // stored id. bindDevice, patchMe, patchDevice and releaseDevice all read the stored id.
        if (profile.userId.isNotBlank()) session.saveUserId(profile.userId)
        return profile
    }

    /**
     * Pages through the device list with a server cursor, 100 per page and at most 20 pages. That
     * caps the result at 2000 devices, and it returns whatever was gathered if the cursor never
     * runs out.
     */
    fun listDevices(): List<AuraDeviceSummary> {
        val out = mutableListOf<AuraDeviceSummary>()
        var cursor: String? = null
        repeat(20) {
            val query = buildString {
                append("devices?limit=100")
                // The first page has no cursor. Later cursors are URI-encoded because the server
                // may return characters that are not valid in a query.
                if (!cursor.isNullOrBlank()) {
                    append("&cursor=")
                    append(Uri.encode(cursor))
                }
            }
            val json = execute("GET", query, body = null, auth = AuthMode.USER)
            // Accepts three response shapes in order: a top-level items array, a top-level devices
            // array, or devices nested under p. If none is present, the page counts as empty.
            val items = json.optJSONArray("items")
                ?: json.optJSONArray("devices")
                ?: json.optJSONObject("p")?.optJSONArray("devices")
                ?: JSONArray()
            for (index in 0 until items.length()) {
                // Entries that are not objects, or that have no deviceId, device_id or did, are
                // skipped without error.
                val item = items.optJSONObject(index) ?: continue
                val deviceId = item.optString("deviceId").ifBlank {
                    item.optString("device_id").ifBlank { item.optString("did") }
                }
                if (deviceId.isBlank()) continue
                out.add(parseDeviceSummary(item))
            }
            // optionalText treats a JSON null, a blank string and the literal text "null" as "no
            // more pages". Any of these ends the loop on the next check.
            cursor = optionalText(json, "nextCursor") ?: optionalText(json, "next_cursor")
            if (cursor.isNullOrBlank()) {
                markConnected()
                return out
            }
        }
        markConnected()
        return out
    }

    /**
     * Every argument is optional, and AuraBindPayload decides which ones make up the claim body.
     * When accountUserId is not given, the stored session user id is used.
     */
    fun bindDevice(
        deviceId: String? = null,
        deviceType: String? = null,
        name: String? = null,
        room: String? = null,
        accountUserId: String? = null,
    ): AuraDeviceSummary {
        val body = AuraBindPayload.toJson(
            deviceId = deviceId,
            deviceType = deviceType,
            name = name,
            room = room,
            accountUserId = accountUserId ?: session.userId(),
        )
        // Rejects a claim whose body yields no device id before any network traffic.
        if (AuraBindPayload.deviceIdOf(body).isBlank()) {
            throw AuraAppException(
                code = "VALIDATION_ERROR",
                message = "设备标识无效，无法绑定。",
            )
        }
        val json = execute(
            method = "POST",
            path = "device-claims",
            body = body,
            auth = AuthMode.USER,
            expected = setOf(200, 201),
        )
        markConnected()
        val merged = AuraUserPayload.mergeResult(json)
        // A response carrying a device id is parsed like a device-list entry. Otherwise
        // AuraBindPayload.parseResult interprets it, and both paths fall back to the trimmed
        // requested name.
        return if (merged.optString("deviceId").isNotBlank() || merged.optString("device_id").isNotBlank()) {
            parseDeviceSummary(merged, fallbackName = name?.trim().orEmpty())
        } else {
            AuraBindPayload.parseResult(
                json = merged,
                fallbackName = name?.trim().orEmpty(),
            )
        }
    }

    fun getDevice(deviceId: String): JSONObject {
        val json = execute("GET", "devices/$deviceId", body = null, auth = AuthMode.USER)
        markConnected()
        return AuraUserPayload.mergeResult(json)
    }

    /**
     * The window goes first, and the metrics are joined with commas. For example, metrics
     * ["a","b"] give "window=<window.query>&metrics=a,b", and an empty list leaves out the metrics
     * parameter.
     */
    fun getTelemetryHistory(deviceId: String, window: TelemetryWindow, metrics: List<String>): JSONObject {
        val query = buildString {
            append("window=")
            append(window.query)
            if (metrics.isNotEmpty()) {
                append("&metrics=")
                append(metrics.joinToString(","))
            }
        }
        val json = execute(
            method = "GET",
            path = "devices/$deviceId/telemetry/history?$query",
            body = null,
            auth = AuthMode.USER,
        )
        markConnected()
        return AuraUserPayload.mergeResult(json)
    }

    /**
     * A 204 or an empty body is accepted because the server may not echo the profile back.
     */
    fun patchMe(displayName: String): AuraUserProfile {
        val json = AuraUserPayload.mergeResult(
            execute(
                method = "PATCH",
                path = "me",
                body = AuraUserPayload.loginUpdate(displayName.trim(), session.userId()),
                auth = AuthMode.USER,
                expected = setOf(200, 204),
                allowEmpty = true,
            ),
        )
        // When the merged result carries neither a userId nor a displayName, a second request (GET
        // me) fetches the real profile.
        if (json.optString("userId").isBlank() && json.optString("displayName").isBlank()) {
            return getProfile()
        }
        val profile = AuraUserProfile(
            userId = json.optString("userId"),
            displayName = json.optString("displayName", displayName.trim()),
            phoneMasked = json.optString("phoneMasked", ""),
            dataZone = json.optString("dataZone"),
            status = json.optString("status", "active"),
        )
        if (profile.userId.isNotBlank()) session.saveUserId(profile.userId)
        return profile
    }

    /**
     * Null arguments are passed to AuraUserPayload.meta unchanged, so that builder decides which
     * fields appear in the PATCH body.
     */
    fun patchDevice(
        deviceId: String,
        displayName: String? = null,
        room: String? = null,
        favorite: Boolean? = null,
    ): JSONObject {
        val json = execute(
            method = "PATCH",
            path = "devices/$deviceId",
            body = AuraUserPayload.meta(deviceId, displayName, room, favorite, session.userId()),
            auth = AuthMode.USER,
            expected = setOf(200, 204),
            allowEmpty = true,
        )
        return AuraUserPayload.mergeResult(json)
    }

    fun releaseDevice(deviceId: String) {
        // The access token is read up front because the release body itself contains the token, so
        // a logged-out session fails here with AUTH_REQUIRED and no request is sent.
        val token = session.tokens()?.accessToken
            ?: throw AuraAppException(
                code = "AUTH_REQUIRED",
                message = "请先登录。",
                httpStatus = 401,
            )
        execute(
            method = "POST",
            path = "devices/$deviceId/release",
            body = AuraUserPayload.unbind(deviceId, token, session.userId()),
            auth = AuthMode.USER,
            expected = setOf(200, 204),
            allowEmpty = true,
        )
    }

    /** 设备控制：`POST devices/{id}/commands`。 */
    fun createCommand(
        deviceId: String,
        controlKey: String,
        value: Any?,
        idempotencyKey: String = UUID.randomUUID().toString(),
    ): JSONObject {
        // A fresh UUID key is drawn on each call unless the caller passes one. Reusing the same
        // key when resending the same command is what the Idempotency-Key header is meant for.
        val body = AuraCommandPayload.toJson(deviceId, controlKey, value)
        val json = execute(
            method = "POST",
            path = "devices/$deviceId/commands",
            body = body,
            auth = AuthMode.USER,
            expected = setOf(200, 202),
            extraHeaders = mapOf("Idempotency-Key" to idempotencyKey),
        )
        markConnected()
        return json
    }


    /** 全量状态查询。 */
    fun queryDeviceAll(deviceId: String): JSONObject {
        // queryToJson returns null for a device id it cannot use, and that becomes a
        // VALIDATION_ERROR before any request.
        val body = AuraCommandPayload.queryToJson(deviceId) ?: throw AuraAppException(
            code = "VALIDATION_ERROR",
            message = "设备标识无效，无法查询状态。",
        )
        return execute(
            method = "POST",
            path = "devices/$deviceId/commands",
            body = body,
            auth = AuthMode.USER,
            expected = setOf(200, 202),
            extraHeaders = mapOf("Idempotency-Key" to UUID.randomUUID().toString()),
        ).also { markConnected() }
    }

    /** 查询设备铃声列表（target = sounds）。 */
    fun queryDeviceSounds(deviceId: String): JSONObject {
        // Same flow as queryDeviceAll, with the query narrowed to the "sounds" target.
        val body = AuraCommandPayload.queryToJson(deviceId, "sounds") ?: throw AuraAppException(
            code = "VALIDATION_ERROR",
            message = "设备标识无效，无法查询铃声。",
        )
        return execute(
            method = "POST",
            path = "devices/$deviceId/commands",
            body = body,
            auth = AuthMode.USER,
            expected = setOf(200, 202),
            extraHeaders = mapOf("Idempotency-Key" to UUID.randomUUID().toString()),
        ).also { markConnected() }
    }

    /** 云端铃声列表；refresh=true 时附带 `refresh=1`。 */
    fun listAlarmSounds(deviceId: String, refresh: Boolean = false): JSONObject {
        // With refresh false no query string is added. A 204 or an empty body yields an empty
        // JSONObject.
        val query = if (refresh) "?refresh=1" else ""
        return execute(
            method = "GET",
            path = "devices/$deviceId/alarm-sounds$query",
            body = null,
            auth = AuthMode.USER,
            expected = setOf(200, 204),
            allowEmpty = true,
        ).also { markConnected() }
    }

    /** 上传铃声文件（multipart）。 */
    fun uploadAlarmSound(
        deviceId: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
        name: String? = null,
    ): JSONObject {
        // Both checks run before any request. An empty file fails with VALIDATION_ERROR, and a
        // missing login fails with AUTH_REQUIRED and status 401.
        if (bytes.isEmpty()) {
            throw AuraAppException("VALIDATION_ERROR", "请选择铃声文件。")
        }
        val token = session.tokens()?.accessToken ?: throw AuraAppException(
            code = "AUTH_REQUIRED",
            message = "请先登录。",
            httpStatus = 401,
        )
        // The key is created once and passed to both attempts, so a resend after a token refresh
        // carries the same Idempotency-Key as the first try.
        val idempotency = UUID.randomUUID().toString()
        return uploadAlarmSoundOnce(
            deviceId = deviceId,
            bytes = bytes,
            fileName = fileName,
            mime = mime,
            name = name,
            token = token,
            idempotency = idempotency,
            allowRefresh = true,
        )
    }

    /**
     * Sends the multipart upload directly, without execute, on the shared client and its 20-second
     * read timeout. allowRefresh limits the flow to one retry after a 401, so there are at most
     * two sends.
     */
    private fun uploadAlarmSoundOnce(
        deviceId: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
        name: String?,
        token: String,
        idempotency: String,
        allowRefresh: Boolean,
    ): JSONObject {
        // A blank MIME type falls back to application/octet-stream so the file part always has a
        // media type.
        val mediaType = mime.ifBlank { "application/octet-stream" }.toMediaType()
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, bytes.toRequestBody(mediaType))
        // The optional display name is trimmed and sent only when something is left.
        val safeName = name?.trim().orEmpty()
        if (safeName.isNotEmpty()) {
            multipart.addFormDataPart("name", safeName)
        }
        val url = AuraEndpoints.apiBase(appContext).trimEnd('/') +
            "/devices/$deviceId/alarm-sounds"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Idempotency-Key", idempotency)
            .post(multipart.build())
            .build()
        AppCommLog.addTraffic(
            "HTTPS",
            "POST $url file=$fileName bytes=${bytes.size}",
        )
        // Unlike sendOnce, a network failure here throws without changing connectionState.
        val raw = try {
            http.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                AppCommLog.addTraffic(
                    channel = "HTTPS",
                    line = "POST alarm-sounds -> ${response.code} $body",
                )
                RawResponse(
                    code = response.code,
                    body = body,
                    retryAfterSeconds = AuraProblem.parseRetryAfter(response.header("Retry-After")),
                )
            }
        } catch (e: IOException) {
            throw AuraAppException("NETWORK_UNAVAILABLE", "无法连接 AURA，请检查地址与网络。")
        }
        // tryRefresh can itself throw on a network fault or a 5xx, which ends the upload with that
        // error. When tryRefresh returns true, the newly saved access token is read back for the
        // single retry.
        if (raw.code == 401 && allowRefresh && tryRefresh()) {
            val newToken = session.tokens()?.accessToken ?: throw AuraAppException(
                code = "AUTH_REQUIRED",
                message = "请先登录。",
                httpStatus = 401,
            )
            return uploadAlarmSoundOnce(
                deviceId = deviceId,
                bytes = bytes,
                fileName = fileName,
                mime = mime,
                name = name,
                token = newToken,
                idempotency = idempotency,
                allowRefresh = false,
            )
        }
        // Only 200 and 201 count as success. SOUND_UPLOAD_FAILED is passed to
        // AuraProblem.fromResponse for this call, and a 401 that is not a recent-auth demand also
        // logs the user out locally.
        if (raw.code !in setOf(200, 201)) {
            val problem = AuraProblem.fromResponse(
                raw.code,
                raw.body,
                raw.retryAfterSeconds,
                "SOUND_UPLOAD_FAILED",
            )
            if (raw.code == 401 && !problem.isRecentAuthRequired) {
                invalidateUserSession()
            }
            throw problem
        }
        markConnected()
        // A successful response with a blank body yields an empty object rather than an error.
        if (raw.body.isBlank()) return JSONObject()
        return runCatching { JSONObject(raw.body) }.getOrElse {
            throw AuraAppException("API_RESPONSE_INVALID", "服务端返回不是 JSON。", raw.code)
        }
    }

    fun accountUserId(): String? = session.userId()

    /**
     * Accepts 200, 201 and 202, and an empty body becomes an empty JSONObject. listShares reuses
     * this call as its fallback.
     */
    fun postShare(body: JSONObject): JSONObject {
        val json = execute(
            method = "POST",
            path = "shares",
            body = body,
            auth = AuthMode.USER,
            expected = setOf(200, 201, 202),
            allowEmpty = true,
        )
        markConnected()
        return json
    }

    fun listShares(): JSONObject {
        return try {
            execute(
                method = "GET",
                path = "shares",
                body = null,
                auth = AuthMode.USER,
                expected = setOf(200, 204),
                allowEmpty = true,
            ).also { markConnected() }
        } catch (e: AuraAppException) {
            // A 404 or 405 on GET shares is taken as the list endpoint being unavailable, so the
            // request is resent as POST shares with a list payload. Any other error is rethrown
            // unchanged.
            if (e.httpStatus == 404 || e.httpStatus == 405) {
                postShare(AuraSharePayload.list(accountUserId()))
            } else {
                throw e
            }
        }
    }

    /** 设备业务命令封装为 envelope 后经 `POST devices/{id}/commands` 下发。 */
    fun postDeviceEnvelope(deviceId: String, cmd: String, payload: JSONObject): JSONObject {
        // The device id must parse to a bind id before anything is sent. Both this check and the
        // encoding check below fail with VALIDATION_ERROR before the network is touched.
        val bindId = DeviceIds.parseBindId(deviceId) ?: throw AuraAppException(
            code = "VALIDATION_ERROR",
            message = "设备标识无效，无法下发命令。",
        )
        // The envelope is built by WireJson and sent as its own JSON form. Its hex field is only
        // checked for presence here.
        val envelope = WireJson.deviceEnvelope(cmd, payload, bindId)
        val hex = envelope.hex
        if (hex.isNullOrBlank()) {
            throw AuraAppException(
                code = "VALIDATION_ERROR",
                message = "命令无法编码为设备帧。",
            )
        }
        val json = execute(
            method = "POST",
            path = "devices/$deviceId/commands",
            body = envelope.toJson(),
            auth = AuthMode.USER,
            expected = setOf(200, 202),
            extraHeaders = mapOf("Idempotency-Key" to UUID.randomUUID().toString()),
        )
        markConnected()
        return json
    }

    fun getCommand(deviceId: String, commandId: String): JSONObject {
        val json = execute(
            method = "GET",
            path = "devices/$deviceId/commands/$commandId",
            body = null,
            auth = AuthMode.USER,
        )
        markConnected()
        return json
    }

    /**
     * Needs either a non-blank transcript or non-empty audio, and both may be sent together. The
     * Idempotency-Key is created here once so that the retry after a refresh reuses it.
     */
    fun voiceTurn(
        sessionId: String,
        transcript: String? = null,
        deviceId: String? = null,
        audioBytes: ByteArray? = null,
        audioFileName: String? = null,
        audioContentType: String? = null,
    ): AuraVoiceTurnResult {
        if (transcript.isNullOrBlank() && (audioBytes == null || audioBytes.isEmpty())) {
            throw AuraAppException(
                code = "VALIDATION_ERROR",
                message = "语音请求缺少文字或录音。",
            )
        }
        val token = session.tokens()?.accessToken ?: throw AuraAppException(
            code = "AUTH_REQUIRED",
            message = "请先登录。",
            httpStatus = 401,
        )
        val idempotency = UUID.randomUUID().toString()
        return voiceTurnOnce(
            sessionId = sessionId,
            transcript = transcript,
            deviceId = deviceId,
            audioBytes = audioBytes,
            audioFileName = audioFileName,
            audioContentType = audioContentType,
            token = token,
            idempotency = idempotency,
            allowRefresh = true,
        )
    }

    private fun voiceTurnOnce(
        sessionId: String,
        transcript: String?,
        deviceId: String?,
        audioBytes: ByteArray?,
        audioFileName: String?,
        audioContentType: String?,
        token: String,
        idempotency: String,
        allowRefresh: Boolean,
    ): AuraVoiceTurnResult {
        // session_id is always sent. transcript (trimmed) and device_id are added only when
        // non-blank.
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("session_id", sessionId)
        if (!transcript.isNullOrBlank()) {
            multipart.addFormDataPart("transcript", transcript.trim())
        }
        if (!deviceId.isNullOrBlank()) {
            multipart.addFormDataPart("device_id", deviceId)
        }
        if (audioBytes != null && audioBytes.isNotEmpty()) {
            // When the caller gives no content type or file name, the audio part is labelled
            // audio/mp4 and turn.m4a.
            val mediaType = (audioContentType ?: "audio/mp4").toMediaType()
            multipart.addFormDataPart(
                "audio",
                audioFileName ?: "turn.m4a",
                audioBytes.toRequestBody(mediaType),
            )
        }
        val url = AuraEndpoints.apiBase(appContext).trimEnd('/') + "/voice/turn"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("Idempotency-Key", idempotency)
            .post(multipart.build())
            .build()
        // newBuilder makes a variant of the shared client with a 60-second read timeout, because a
        // voice turn takes longer to answer. The variant keeps the shared client's other settings.
        val client = http.newBuilder()
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val raw = try {
            client.newCall(request).execute().use { response ->
                RawResponse(
                    response.code,
                    response.body?.string().orEmpty(),
                    AuraProblem.parseRetryAfter(response.header("Retry-After")),
                )
            }
        } catch (e: IOException) {
            throw AuraAppException(
                code = "NETWORK_UNAVAILABLE",
                message = "无法连接 AURA，请检查地址与网络。",
            )
        }
        // Same refresh-once rule as the alarm-sound upload. A 401 with a refresh is retried once;
        // otherwise it falls through to the error handling below.
        if (raw.code == 401 && allowRefresh && tryRefresh()) {
            val newToken = session.tokens()?.accessToken ?: throw AuraAppException(
                code = "AUTH_REQUIRED",
                message = "请先登录。",
                httpStatus = 401,
            )
            return voiceTurnOnce(
                sessionId = sessionId,
                transcript = transcript,
                deviceId = deviceId,
                audioBytes = audioBytes,
                audioFileName = audioFileName,
                audioContentType = audioContentType,
                token = newToken,
                idempotency = idempotency,
                allowRefresh = false,
            )
        }
        // Failures are tagged VOICE_FAILED by default. A 401 that is not a recent-auth demand
        // clears the login before the error is thrown.
        if (raw.code !in setOf(200, 201)) {
            val problem = AuraProblem.fromResponse(
                raw.code,
                raw.body,
                raw.retryAfterSeconds,
                "VOICE_FAILED",
            )
            if (raw.code == 401 && !problem.isRecentAuthRequired) {
                invalidateUserSession()
            }
            throw problem
        }
        // Unlike execute, an empty body is not accepted here: an empty string is not valid JSON,
        // so it ends as API_RESPONSE_INVALID.
        val json = runCatching { JSONObject(raw.body) }.getOrElse {
            throw AuraAppException("API_RESPONSE_INVALID", "服务端返回不是 JSON。", raw.code)
        }
        markConnected()
        // A missing success flag counts as true, and a missing sessionId keeps the one that was
        // sent. Blank optional fields become null so callers can test for their absence.
        return AuraVoiceTurnResult(
            success = json.optBoolean("success", true),
            sessionId = json.optString("sessionId", sessionId),
            transcript = json.optString("transcript"),
            message = json.optString("message"),
            errorCode = json.optString("errorCode").ifBlank { null },
            intent = json.optString("intent"),
            audioBase64 = json.optString("audioBase64").ifBlank { null },
            audioFormat = json.optString("audioFormat").ifBlank { null },
            ttsErrorCode = json.optString("ttsErrorCode").ifBlank { null },
        )
    }

    /**
     * The shared request path: one send, at most one retry after a 401, then checks on the status
     * and body. expected lists the accepted codes (only 200 by default), and allowEmpty lets an
     * accepted blank body become an empty JSONObject.
     */
    private fun execute(
        method: String,
        path: String,
        body: JSONObject?,
        auth: AuthMode,
        expected: Set<Int> = setOf(200),
        allowEmpty: Boolean = false,
        allowRefresh: Boolean = true,
        extraHeaders: Map<String, String> = emptyMap(),
    ): JSONObject {
        val raw = sendOnce(method, path, body, auth, extraHeaders)
        // The retry passes allowRefresh false, so a second 401 cannot start another refresh or
        // re-registration.
        if (raw.code == 401 && allowRefresh) {
            when (auth) {
                AuthMode.USER -> if (tryRefresh()) {
                    return execute(method, path, body, auth, expected, allowEmpty, false, extraHeaders)
                }
                // 安装级凭证失效：清除后重新申请一次
                AuthMode.INSTALLATION -> {
                    // Clearing the stored bearer forces sendOnce, via installationBearer, to
                    // register again with the bootstrap bearer before the retry.
                    session.clearInstallationBearer()
                    return execute(method, path, body, auth, expected, allowEmpty, false, extraHeaders)
                }
                // Unauthenticated calls, used only by tryRefresh here, get no retry. Their 401
                // goes to the error path below.
                AuthMode.NONE -> Unit
            }
        }
        val text = raw.body
        // Any status outside expected fails, including 2xx codes that were not listed; for
        // example, a 204 on a call expecting only 200 is an error. A 401 also marks the connection
        // Failed.
        if (raw.code !in expected) {
            val problem = AuraProblem.fromResponse(raw.code, text, raw.retryAfterSeconds)
            if (raw.code == 401) {
                _connectionState.value = CloudConnectionState.Failed(problem.message)
                // A USER 401 that reaches this point means the refresh was refused or impossible.
                // The session is dropped unless the server asked only for a recent sign-in.
                if (auth == AuthMode.USER && !problem.isRecentAuthRequired) {
                    invalidateUserSession()
                }
            }
            throw problem
        }
        markConnected()
        if (text.isBlank()) {
            if (!allowEmpty) {
                throw AuraAppException(
                    code = "API_RESPONSE_INVALID",
                    message = "服务端返回为空。",
                    httpStatus = raw.code,
                )
            }
            return JSONObject()
        }
        return runCatching { JSONObject(text) }.getOrElse {
            throw AuraAppException(
                "API_RESPONSE_INVALID",
                "服务端返回不是 JSON。",
                raw.code,
            )
        }
    }

    /**
     * Makes exactly one HTTP round trip and returns its status, body and Retry-After value without
     * judging them; execute decides what to accept.
     */
    private fun sendOnce(
        method: String,
        path: String,
        body: JSONObject?,
        auth: AuthMode,
        extraHeaders: Map<String, String> = emptyMap(),
    ): RawResponse {
        // The base's trailing slashes are trimmed and one slash is added. The path may carry its
        // own query string, as listDevices and getTelemetryHistory use.
        val url = AuraEndpoints.apiBase(appContext).trimEnd('/') + "/" + path
        val builder = Request.Builder().url(url)
        // Extra headers go on first, and header() replaces earlier values, so Authorization and
        // Accept set below always win over a caller-supplied header with the same name.
        extraHeaders.forEach { (name, value) -> builder.header(name, value) }
        when (auth) {
            // installationBearer may make its own POST installations call before this request is
            // built.
            AuthMode.INSTALLATION -> builder.header("Authorization", "Bearer ${installationBearer()}")
            AuthMode.USER -> {
                // A USER call with no stored token fails with AUTH_REQUIRED and status 401 without
                // any network traffic, and execute does not retry this case.
                val token = session.tokens()?.accessToken
                    ?: throw AuraAppException(
                        code = "AUTH_REQUIRED",
                        message = "请先登录。",
                        httpStatus = 401,
                    )
                builder.header("Authorization", "Bearer $token")
            }
            AuthMode.NONE -> Unit
        }
        builder.header("Accept", "application/json")
        val bodyText = body?.toString()
        val request = if (bodyText != null) {
            // A non-null JSONObject, even an empty one, is sent as a body. Only a null body leads
            // to the bodiless branch, which OkHttp accepts for GET but not for POST or PATCH.
            builder.method(method, bodyText.toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .build()
        } else {
            builder.method(method, null).build()
        }
        AppCommLog.addTraffic("HTTPS", "$method $url ${bodyText.orEmpty()}")
        return try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                AppCommLog.addTraffic("HTTPS", "$method $path -> ${response.code} $text")
                // Any 2xx marks the connection as up, even when execute later rejects the code as
                // unexpected.
                if (response.code in 200..299) markConnected()
                RawResponse(
                    code = response.code,
                    body = text,
                    retryAfterSeconds = AuraProblem.parseRetryAfter(response.header("Retry-After")),
                )
            }
        } catch (e: IOException) {
            AppCommLog.add("HTTPS", "FAIL $method $path ${e.message ?: "network"}")
            // Network failures set Failed with the raw exception message, while the thrown error
            // carries a fixed user-facing text.
            _connectionState.value = CloudConnectionState.Failed(e.message ?: "network")
            throw AuraAppException(
                code = "NETWORK_UNAVAILABLE",
                message = "无法连接 AURA，请检查地址与网络。",
            )
        }
    }

    /**
     * Returns the stored installation bearer when one is present. Otherwise it registers this
     * installation with the bootstrap bearer and the locally kept installation id, then stores
     * what the server returns.
     */
    private fun installationBearer(): String {
        session.installationBearer()?.takeIf { it.isNotBlank() }?.let { return it }
        val bootstrap = AuraEndpoints.bootstrapBearer(appContext)
        val installationId = session.installationId()
        val body = JSONObject()
            .put("installationId", installationId)
            .put("platform", "android")
            .put("appVersion", "1.0")
        val url = AuraEndpoints.apiBase(appContext).trimEnd('/') + "/installations"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $bootstrap")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(JSON))
            .build()
        AppCommLog.addTraffic("HTTPS", "POST $url $body")
        try {
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                AppCommLog.addTraffic("HTTPS", "POST installations -> ${response.code} $text")
                if (response.code in 200..299) markConnected()
                // Any status other than 200 or 201 becomes an error tagged INSTALLATION_REQUIRED,
                // with the status code as text passed along.
                if (response.code !in setOf(200, 201)) {
                    throw AuraProblem.fromResponse(
                        response.code,
                        text,
                        AuraProblem.parseRetryAfter(response.header("Retry-After")),
                        "INSTALLATION_REQUIRED",
                        "${response.code}",
                    )
                }
                val json = JSONObject(text)
                // If the server does not echo an installationId, the local id is stored. A
                // response without a bearer fails, and nothing is saved in that case.
                val recordId = json.optString("installationId", installationId)
                val apiBearer = json.optString("installationBearer")
                if (apiBearer.isBlank()) {
                    throw AuraAppException(
                        code = "INSTALLATION_REQUIRED",
                        message = "服务端未返回安装凭证。",
                    )
                }
                session.saveInstallation(recordId, apiBearer)
                return apiBearer
            }
        } catch (e: IOException) {
            AppCommLog.add("HTTPS", "FAIL POST installations ${e.message ?: "network"}")
            _connectionState.value = CloudConnectionState.Failed(e.message ?: "network")
            throw AuraAppException(
                code = "NETWORK_UNAVAILABLE",
                message = "无法连接 AURA，请检查地址与网络。",
            )
        }
    }

    /**
     * Clears the tokens and sets Disconnected before the callback runs, so the callback already
     * sees a logged-out client.
     */
    private fun invalidateUserSession() {
        session.clearTokens()
        _connectionState.value = CloudConnectionState.Disconnected
        onUserSessionInvalid?.invoke()
    }

    private fun tryRefresh(): Boolean {
        // Without a stored refresh token there is nothing to try. The method returns false, and
        // the session is left as is.
        val refresh = session.tokens()?.refreshToken.orEmpty()
        if (refresh.isBlank()) return false
        return try {
            // Sent without auth and with allowRefresh false, so a rejected refresh cannot start
            // another refresh.
            val json = execute(
                "POST",
                "auth/token/refresh",
                JSONObject().put("refreshToken", refresh),
                AuthMode.NONE,
                allowRefresh = false,
            )
            // The new pair replaces the old one. parseTokens throws on a missing access token, and
            // that failure goes through the catch below like a rejection.
            session.saveTokens(parseTokens(json))
            true
        } catch (e: AuraAppException) {
            Log.w(TAG, "refresh failed: ${e.message}")
            // A network fault or a server error says nothing of the session: it stays for the
            // next try, and the caller gets the fault.
            if (e.code == "NETWORK_UNAVAILABLE" || e.httpStatus >= 500) throw e
            invalidateUserSession()
            false
        }
    }

    /**
     * Reads a device entry whose fields may use camelCase, snake_case or short keys, trying each
     * in turn. For example, {"did":"d1","ol":true,"role":"shared_ctl"} gives id d1, online, role
     * shared, permission ctl and model "AURA".
     */
    private fun parseDeviceSummary(json: JSONObject, fallbackName: String = ""): AuraDeviceSummary {
        val deviceId = json.optString("deviceId").ifBlank {
            json.optString("device_id").ifBlank { json.optString("did") }
        }
        val displayName = json.optString("displayName").ifBlank {
            json.optString("display_name").ifBlank {
                // The fallback name is used when no name key is present. The final ifBlank below
                // also covers a name key that is present but blank.
                json.optString("name").ifBlank { json.optString("nm", fallbackName) }
            }
        }
        val deviceType = json.optString("type").ifBlank { json.optString("ty") }.ifBlank { null }
        // When no model is given, the device type is used, and "AURA" when that is also missing.
        val model = json.optString("model").ifBlank { deviceType ?: "AURA" }
        var connectivity = json.optString("connectivity")
        if (connectivity.isBlank()) {
            // An explicit connectivity string wins. Otherwise online, then ol, decides it, and
            // with neither key present the device counts as offline.
            connectivity = when {
                json.has("online") -> if (json.optBoolean("online")) "online" else "offline"
                json.has("ol") -> if (json.optBoolean("ol")) "online" else "offline"
                else -> "offline"
            }
        }
        val room = json.optString("room").ifBlank { json.optString("rm") }.ifBlank { null }
        // Stays null when neither key is present, so callers can tell "not reported" from false.
        val favorite = when {
            json.has("favorite") -> json.optBoolean("favorite")
            json.has("fav") -> json.optBoolean("fav")
            else -> null
        }
        return AuraDeviceSummary(
            deviceId = deviceId,
            displayName = displayName.ifBlank { fallbackName },
            model = model,
            connectivity = connectivity,
            role = parseDeviceRole(json.optString("role", "owner")),
            permission = json.optString("permission").ifBlank { json.optString("perm") }.ifBlank {
                // Used only when no permission or perm key is given; it is derived from the role,
                // with shared_view giving view and shared_ctl giving ctl. Any other role leads to
                // null.
                when (json.optString("role").trim().lowercase()) {
                    "shared_view" -> "view"
                    "shared_ctl" -> "ctl"
                    else -> ""
                }
            }.ifBlank { null },
            lastSeenAt = json.optString("lastSeenAt").ifBlank { json.optString("last_seen_at") }.ifBlank { null },
            stateUpdatedAt = json.optString("stateUpdatedAt").ifBlank { json.optString("state_updated_at") }.ifBlank { null },
            room = room,
            favorite = favorite,
            productType = deviceType,
        )
    }

    /**
     * Accepts camelCase or snake_case keys. Only the access token is required; a blank refresh
     * token is stored as given, and tryRefresh later treats it as unavailable.
     */
    private fun parseTokens(json: JSONObject): AuraTokenPair {
        val access = json.optString("accessToken").ifBlank { json.optString("access_token") }
        val refresh = json.optString("refreshToken").ifBlank { json.optString("refresh_token") }
        if (access.isBlank()) {
            throw AuraAppException("API_RESPONSE_INVALID", "服务端未返回 access token。")
        }
        return AuraTokenPair(access, refresh, json.optString("expiresAt"))
    }

    /**
     * Case and surrounding spaces are ignored. member, shared, shared_view and shared_ctl all map
     * to shared, and anything else, including blank, maps to owner.
     */
    private fun parseDeviceRole(raw: String): String = when (raw.trim().lowercase()) {
        "member", "shared", "shared_view", "shared_ctl" -> "shared"
        else -> "owner"
    }

    /**
     * Returns null for a missing key, a JSON null, a blank value or the literal text "null"; any
     * other value is returned trimmed. For example, " abc " gives "abc".
     */
    private fun optionalText(json: JSONObject, key: String): String? {
        if (!json.has(key) || json.isNull(key)) return null
        return json.optString(key).trim().takeIf { it.isNotBlank() && it != "null" }
    }

    /**
     * Called after each accepted response, in addition to the 2xx check in sendOnce.
     */
    private fun markConnected() {
        _connectionState.value = CloudConnectionState.Connected(via = "https")
    }

    /**
     * The status and body of one exchange, with Retry-After already parsed by
     * AuraProblem.parseRetryAfter (null when the header is absent or cannot be read).
     */
    private data class RawResponse(
        val code: Int,
        val body: String,
        val retryAfterSeconds: Int? = null,
    )

    /**
     * Chooses the Authorization header: none, the installation bearer, or the user's access token.
     * It also decides how execute handles a 401.
     */
    private enum class AuthMode { NONE, INSTALLATION, USER }

    companion object {
        private const val TAG = "AuraAppClient"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Connect, read and write timeouts are 12, 20 and 20 seconds. voiceTurnOnce extends the
         * read timeout to 60 seconds on its own copy of the client.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }
}
