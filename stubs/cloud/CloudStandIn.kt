// Stand-in for the app's cloud API server (base path /api/app/v1/), the server that commands the
// devices and is not part of this project: an in-memory okhttp3 MockWebServer answering the calls
// of net/AuraAppClient (installations, phone sign-in, tokens, me, devices, commands, telemetry
// history, alarm sounds, shares, voice/turn) and serving the {base}/voice/ws WebSocket of
// net/AppCloudLink (pushes) and net/AppVoiceRealtimeClient (voice). Every answer is built from the
// request and the state kept here; it also plays the devices, whose state changes as commanded.
// Tests: start() gives the base URL to write into the app's cloud_api_base setting.
package com.example.air_purifier.cloud

import com.example.air_purifier.mqtt.DeviceIds
import java.net.InetAddress
import java.security.SecureRandom
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers HTTP calls under /api/app/v1/ one at a time, holding a lock on the instance that the
 * test read-outs and socket callbacks also take, from in-memory maps of users, sessions, devices,
 * shares and commands. Installation and sign-in routes check the bootstrap or installation bearer,
 * and all other routes need an access token held in sessions. A thrown Problem becomes a JSON
 * error with its status and code, and any other exception becomes a 400 VALIDATION_ERROR. Reports,
 * successful commands and newly bound devices append a copy of the state to the device's history,
 * which telemetry windows filter by time. Changes are pushed to the open sockets of the owner and
 * accepted members, so start() must be called before the app's first request.
 */
class CloudStandIn(
    /** Bootstrap bearer that POST installations accepts (the app's default). */
    val bootstrap: String = "dev-installation",
    /** A release needs a sign-in at most this many seconds old (else RECENT_AUTH_REQUIRED). */
    val recentAuthSec: Long = 600,
) {
    private class User(val id: String, val phone: String, var name: String = "")
    private class Challenge(val phone: String, val code: String, val expiresMs: Long)
    private class Session(val userId: String, val refresh: String, val issuedMs: Long)
    private class Device(val id: String, var ownerId: String, val type: String, var name: String, var room: String) {
        var favorite = false
        val state = JSONObject()
        val alarms = LinkedHashMap<String, JSONObject>()
        val sounds = LinkedHashMap<String, JSONObject>()
        val history = ArrayList<Pair<Long, JSONObject>>()
        var updatedMs = System.currentTimeMillis()
    }
    private class Share(
        val id: String, val deviceId: String, val ownerId: String, val memberPhone: String,
        val permission: String, val createdSec: Long,
    ) { var status = "pending" }
    private class Problem(val status: Int, val code: String, val detail: String) : Exception(detail)

    private val server = MockWebServer()
    private val random = SecureRandom()
    private val installations = HashSet<String>()
    private val users = LinkedHashMap<String, User>() // by phone (E.164)
    private val challenges = HashMap<String, Challenge>()
    private val wechatChallenges = mutableSetOf<String>()
    private val lastCodes = HashMap<String, String>()
    private val sessions = HashMap<String, Session>() // by access token
    private val refreshes = HashMap<String, String>() // refresh token -> user id
    private val devices = LinkedHashMap<String, Device>()
    private val shares = LinkedHashMap<String, Share>()
    private val commands = HashMap<String, JSONObject>() // by command id
    private val idempotent = HashMap<String, String>() // user + Idempotency-Key -> command id
    private val sockets = LinkedHashMap<WebSocket, String>() // open WebSocket -> user id

    /** Starts on 127.0.0.1 and returns the base URL, e.g. http://127.0.0.1:PORT/ */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@CloudStandIn) {
                try {
                    route(request)
                } catch (e: Problem) {
                    problem(e.status, e.code, e.detail)
                } catch (e: Exception) {
                    problem(400, "VALIDATION_ERROR", "bad request: ${e.message}")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun shutdown() {
        synchronized(this) { sockets.keys.toList() }.forEach { it.close(1001, "server shutdown") }
        server.shutdown()
    }

    // ── read-outs and device side, for tests ───────────────────────────────────────────────────

    /** The code of the last phone challenge for [phone] ("+86…" or the 11 digits). */
    @Synchronized fun lastDevCode(phone: String): String? = lastCodes[e164(phone)]

    @Synchronized fun displayName(phone: String): String? = users[e164(phone)]?.name

    @Synchronized fun isSignedIn(phone: String): Boolean =
        users[e164(phone)]?.let { u -> sessions.values.any { it.userId == u.id } } == true

    /** A copy of the stored device state (null when no such device is bound). */
    @Synchronized fun deviceState(deviceId: String): JSONObject? = devices[deviceId]?.let { JSONObject(it.state.toString()) }

    @Synchronized fun deviceIds(): List<String> = devices.keys.toList()

    /** Name and room of a bound device (null when no such device is bound). */
    @Synchronized fun deviceNameRoom(deviceId: String): Pair<String, String>? = devices[deviceId]?.let { it.name to it.room }

    @Synchronized fun isFavorite(deviceId: String): Boolean = devices[deviceId]?.favorite == true

    /** Statuses of the shares of [deviceId] (pending, accepted, rejected, revoked), oldest first. */
    @Synchronized fun shareStatuses(deviceId: String): List<String> = shares.values.filter { it.deviceId == deviceId }.map { it.status }

    /** Another account owns a powered purifier [deviceId] and shares it with [phone] view-only, accepted. */
    @Synchronized fun shareViewOnly(deviceId: String, name: String, phone: String) {
        val owner = users.getOrPut("+8613900000000") { User("u_" + hex(6), "+8613900000000", "Owner") }
        val d = Device(deviceId, owner.id, "AIR_PURIFIER", name, "客厅").also { devices[deviceId] = it; reset(it) }
        d.state.put("on", true)
        record(d)
        shares["sh_" + hex(6)] = Share("sh_" + hex(6), d.id, owner.id, e164(phone), "view", System.currentTimeMillis() / 1000)
            .also { it.status = "accepted" }
    }

    /** The account of [phone] (made if new) already owns device [deviceId] of [type], named [name]. */
    @Synchronized fun bind(deviceId: String, type: String, name: String, phone: String) {
        val owner = users.getOrPut(e164(phone)) { User("u_" + hex(6), e164(phone)) }
        Device(deviceId, owner.id, type, name, "客厅").also { devices[deviceId] = it; reset(it); record(it) }
    }

    @Synchronized fun openSockets(): Int = sockets.size

    /** The device's alarms and its uploaded ringtones' names, as stored. */
    @Synchronized fun alarms(deviceId: String): List<JSONObject> = devices[deviceId]?.alarms?.values?.map { JSONObject(it.toString()) }.orEmpty()

    @Synchronized fun soundNames(deviceId: String): Set<String> = devices[deviceId]?.sounds?.keys?.toSet().orEmpty()

    /** Every sign-in is [seconds] older, as if the user had signed in that long ago (for recentAuthSec). */
    @Synchronized fun age(seconds: Long) {
        sessions.replaceAll { _, s -> Session(s.userId, s.refresh, s.issuedMs - seconds * 1000) }
    }

    /** How many requests (API calls and socket upgrades) reached this server. */
    fun requests(): Int = server.requestCount

    /** The device reports readings (e.g. pm25, temperature, heartRate): stored, recorded, pushed as tel. */
    @Synchronized fun report(deviceId: String, params: JSONObject) {
        val d = devices[deviceId] ?: throw IllegalArgumentException("no device $deviceId")
        params.keys().forEach { d.state.put(it, params.get(it)) }
        record(d)
        push(audience(d), envelope("tel", JSONObject(params.toString()).put("deviceId", d.id), d.id, "device"))
    }

    // ── routing ────────────────────────────────────────────────────────────────────────────────

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: throw Problem(400, "VALIDATION_ERROR", "no URL")
        if (!url.encodedPath.startsWith(BASE)) throw Problem(404, "NOT_FOUND", "not under $BASE")
        val path = url.encodedPath.removePrefix(BASE).trim('/')
        val seg = path.split('/')
        val m = r.method.orEmpty()
        val bearer = r.getHeader("Authorization").orEmpty().removePrefix("Bearer").trim()
        when {
            path == "installations" && m == "POST" -> {
                if (bearer != bootstrap) throw Problem(401, "INSTALLATION_BOOTSTRAP_REQUIRED", "unknown bootstrap bearer")
                val id = body(r).optString("installationId").ifBlank { hex(8) }
                val token = "inst_" + hex(16)
                installations.add(token)
                return json(JSONObject().put("installationId", id).put("installationBearer", token), 201)
            }
            path.startsWith("auth/phone/challenges") && m == "POST" -> {
                if (bearer !in installations) throw Problem(401, "INSTALLATION_REQUIRED", "register the installation first")
                return if (seg.size == 3) challenge(body(r)) else verify(seg.getOrElse(3) { "" }, body(r))
            }
            path.startsWith("auth/wechat/") && m == "POST" -> {
                if (bearer !in installations) throw Problem(401, "INSTALLATION_REQUIRED", "register the installation first")
                if (path.endsWith("challenges")) {
                    val id = "wx_" + hex(8)
                    wechatChallenges.add(id)
                    return json(JSONObject().put("challengeId", id).put("expiresAt", iso(System.currentTimeMillis() + 300_000)), 201)
                }
                val b = body(r)
                if (!wechatChallenges.remove(b.optString("challengeId"))) throw Problem(400, "OTP_EXPIRED", "challenge unknown or already used")
                val code = b.optString("code").ifBlank { throw Problem(422, "VALIDATION_ERROR", "no WeChat code") }
                return json(issue(users.getOrPut("wechat:$code") { User("u_" + hex(6), "") }.id))
            }
            path == "auth/token/refresh" && m == "POST" -> {
                val userId = refreshes.remove(body(r).optString("refreshToken"))
                    ?: throw Problem(401, "AUTH_REQUIRED", "unknown refresh token")
                sessions.values.removeAll { it.userId == userId && it.refresh !in refreshes }
                return json(issue(userId))
            }
        }
        val s = sessions[bearer] ?: throw Problem(401, "AUTH_REQUIRED", "sign in first")
        val u = users.values.first { it.id == s.userId }
        return when {
            path == "auth/logout" -> {
                sessions.remove(bearer)
                refreshes.remove(s.refresh)
                MockResponse().setResponseCode(204)
            }
            path == "me" && m == "GET" -> json(profile(u))
            path == "me" && m == "PATCH" -> {
                val b = body(r)
                val name = (b.optJSONObject("p") ?: b).let { it.optString("name").ifBlank { it.optString("displayName") } }.trim()
                if (name.isBlank()) throw Problem(422, "VALIDATION_ERROR", "display name is empty")
                u.name = name
                json(profile(u))
            }
            path == "devices" && m == "GET" -> listDevices(u, url.queryParameter("limit"), url.queryParameter("cursor"))
            path == "device-claims" && m == "POST" -> claim(u, payload(r))
            seg[0] == "devices" && seg.size >= 2 -> device(r, u, seg)
            path == "shares" && m == "GET" -> json(envelope("sh", JSONObject().put("ok", true).put("list", shareList(u))))
            path == "shares" && m == "POST" -> share(u, payload(r))
            path == "voice/turn" && m == "POST" -> voiceTurn(r)
            path == "voice/ws" -> MockResponse().withWebSocketUpgrade(voiceSocket(u.id))
            else -> throw Problem(404, "NOT_FOUND", "no route $m /$path")
        }
    }

    // ── sign-in ────────────────────────────────────────────────────────────────────────────────

    private fun challenge(b: JSONObject): MockResponse {
        val phone = e164(b.optString("phone"))
        if (!PHONE.matches(phone)) throw Problem(422, "INVALID_PHONE", "phone must be a mainland mobile number (+86…)")
        val id = "ch_" + hex(8)
        val code = (random.nextInt(900_000) + 100_000).toString()
        val expiresMs = System.currentTimeMillis() + 300_000
        challenges[id] = Challenge(phone, code, expiresMs)
        lastCodes[phone] = code
        return json(
            JSONObject().put("challengeId", id).put("phoneMasked", mask(phone))
                .put("expiresAt", iso(expiresMs)).put("retryAfterSeconds", 0).put("devCode", code),
            201,
        )
    }

    private fun verify(challengeId: String, b: JSONObject): MockResponse {
        val c = challenges[challengeId] ?: throw Problem(400, "OTP_EXPIRED", "challenge unknown or already used")
        if (System.currentTimeMillis() > c.expiresMs) {
            challenges.remove(challengeId)
            throw Problem(400, "OTP_EXPIRED", "challenge expired")
        }
        if (b.optString("code").trim() != c.code) throw Problem(400, "OTP_INVALID", "wrong code")
        challenges.remove(challengeId)
        val user = users.getOrPut(c.phone) { User("u_" + hex(6), c.phone) }
        return json(issue(user.id))
    }

    private fun issue(userId: String): JSONObject {
        val access = "at_" + hex(16)
        val refresh = "rt_" + hex(16)
        sessions[access] = Session(userId, refresh, System.currentTimeMillis())
        refreshes[refresh] = userId
        return JSONObject().put("accessToken", access).put("refreshToken", refresh)
            .put("expiresAt", iso(System.currentTimeMillis() + 3_600_000))
    }

    private fun profile(u: User) = JSONObject().put("userId", u.id).put("displayName", u.name)
        .put("phoneMasked", mask(u.phone)).put("dataZone", "cn").put("status", "active")

    // ── devices ────────────────────────────────────────────────────────────────────────────────

    private fun listDevices(u: User, limit: String?, cursor: String?): MockResponse {
        val all = devices.values.filter { permissionOf(it, u) != null }
        val start = cursor?.toIntOrNull() ?: 0
        val size = limit?.toIntOrNull()?.coerceIn(1, 100) ?: 100
        val items = JSONArray()
        all.drop(start).take(size).forEach { items.put(summary(it, u)) }
        val next = if (start + size < all.size) (start + size).toString() else null
        return json(JSONObject().put("items", items).put("nextCursor", next ?: JSONObject.NULL))
    }

    private fun claim(u: User, p: JSONObject): MockResponse {
        val raw = p.optString("deviceId").ifBlank { p.optString("did") }
        val id = DeviceIds.parseBindId(raw) ?: throw Problem(422, "INVALID_DEVICE_ID", "'$raw' is not a device id")
        val existing = devices[id]
        if (existing != null && existing.ownerId != u.id) throw Problem(409, "ALREADY_BOUND", "device is bound to another account")
        val type = p.optString("type").ifBlank { p.optString("ty") }.ifBlank { "AIR_PURIFIER" }
        val d = existing ?: Device(id, u.id, type, "", "").also { devices[id] = it; reset(it); record(it) }
        p.optString("name").ifBlank { p.optString("nm") }.takeIf { it.isNotBlank() }?.let { d.name = it }
        p.optString("room").ifBlank { p.optString("rm") }.takeIf { it.isNotBlank() }?.let { d.room = it }
        if (d.name.isBlank()) d.name = type
        push(audience(d), envelope("bind", JSONObject().put("deviceId", id)))
        return json(summary(d, u), 201)
    }

    private fun device(r: RecordedRequest, u: User, seg: List<String>): MockResponse {
        val url = r.requestUrl!!
        val d = devices[seg[1]]?.takeIf { permissionOf(it, u) != null }
            ?: throw Problem(404, "NOT_FOUND", "no device ${seg[1]} on this account")
        val owner = d.ownerId == u.id
        val m = r.method.orEmpty()
        when (seg.getOrNull(2)) {
            null -> if (m == "GET") return json(view(d, u)) else if (m == "PATCH") {
                val p = payload(r)
                if (!owner && (p.has("name") || p.has("room"))) throw Problem(403, "OWNER_REQUIRED", "only the owner renames a device")
                p.optString("displayName").ifBlank { p.optString("name") }.takeIf { it.isNotBlank() }?.let { d.name = it }
                p.optString("room").takeIf { it.isNotBlank() }?.let { d.room = it }
                if (p.has("favorite")) d.favorite = p.optBoolean("favorite")
                push(audience(d), envelope("meta", JSONObject().put("deviceId", d.id)))
                return json(view(d, u))
            }
            "release" -> if (m == "POST") {
                if (!owner) throw Problem(403, "OWNER_REQUIRED", "only the owner releases a device")
                val p = payload(r)
                if (p.optString("confirmation") != "RELEASE") throw Problem(422, "VALIDATION_ERROR", "confirmation must be RELEASE")
                val re = sessions[p.optString("reauthToken")]
                if (re == null || re.userId != u.id || System.currentTimeMillis() - re.issuedMs > recentAuthSec * 1000) {
                    throw Problem(403, "RECENT_AUTH_REQUIRED", "sign in again to release the device")
                }
                push(audience(d), envelope("ub", JSONObject().put("deviceId", d.id)))
                shares.values.filter { it.deviceId == d.id && it.status in OPEN }.forEach { it.status = "revoked" }
                devices.remove(d.id)
                return MockResponse().setResponseCode(204)
            }
            "commands" -> if (m == "POST") return command(d, u, body(r), r.getHeader("Idempotency-Key"))
                else if (m == "GET") return json(commands[seg.getOrElse(3) { "" }] ?: throw Problem(404, "NOT_FOUND", "no such command"))
            "telemetry" -> if (m == "GET") return history(d, url.queryParameter("window") ?: "1h", url.queryParameter("metrics"))
            "alarm-sounds" -> if (m == "GET") return json(JSONObject().put("sounds", JSONArray(d.sounds.values))) else if (m == "POST") {
                if (permissionOf(d, u) == "view") throw Problem(403, "SHARE_VIEW_ONLY", "view-only share")
                val parts = multipart(r)
                val file = parts["file"] ?: throw Problem(422, "VALIDATION_ERROR", "no file part")
                if (file.second.isEmpty()) throw Problem(422, "VALIDATION_ERROR", "empty file")
                val name = parts["name"]?.second?.decodeToString()?.trim().orEmpty().ifBlank { file.first }
                val sound = JSONObject().put("name", name).put("origin", "custom").put("size", file.second.size)
                    .put("updatedAt", System.currentTimeMillis() / 1000)
                d.sounds[name] = sound
                return json(JSONObject().put("name", name).put("sound", sound), 201)
            }
        }
        throw Problem(404, "NOT_FOUND", "no route $m ${url.encodedPath}")
    }

    /** Applies a command as the device would, answers {commandId, status} and pushes st. */
    private fun command(d: Device, u: User, b: JSONObject, key: String?): MockResponse {
        if (permissionOf(d, u) == "view") throw Problem(403, "SHARE_VIEW_ONLY", "view-only share")
        key?.let { k -> idempotent[u.id + k]?.let { return json(commands[it]!!) } }
        val cmd = b.optString("cmd").lowercase()
        val p = b.optJSONObject("p") ?: JSONObject()
        var failure: String? = null
        if (cmd.isBlank()) {
            val controlKey = b.optString("controlKey")
            val v = b.opt("value")
            when (controlKey) {
                "device.power" -> if (v is Boolean) d.state.put("on", v) else failure = "device.power needs true/false"
                "purifier.level" -> if (v is Number) d.state.put("level", v.toInt()) else failure = "purifier.level needs a number"
                "radar.install_mode" -> if (v is Number) d.state.put("installMode", v.toInt()) else failure = "radar.install_mode needs a number"
                "purifier.night_light" -> if (v is JSONObject) {
                    d.state.put("nightLight", v.optBoolean("on"))
                        .put("nightLightBrightness", v.optInt("brightness", d.state.optInt("nightLightBrightness")).coerceIn(0, 100))
                } else failure = "purifier.night_light needs {on, brightness}"
                "audio.volume", "audio.mute", "device.wake_word" -> d.state.put(controlKey, v)
                "device.find" -> Unit
                else -> failure = "unknown control '$controlKey'"
            }
        } else when (cmd) {
            "set" -> p.keys().forEach { k -> if (k !in ID_KEYS) d.state.put(k, p.get(k)) }
            "get", "snl" -> Unit
            "rst" -> reset(d)
            "als" -> (p.opt("alarms") ?: p.opt("al")).let { a ->
                val list = if (a is JSONArray) (0 until a.length()).mapNotNull { a.optJSONObject(it) } else listOfNotNull(a as? JSONObject)
                if (list.isEmpty()) failure = "als needs alarms"
                list.forEach { al -> d.alarms[al.optString("id").ifBlank { hex(4).also { id -> al.put("id", id) } }] = al }
            }
            "ald" -> if (d.alarms.remove(p.optString("id")) == null) failure = "no alarm '${p.optString("id")}'"
            "ale" -> d.alarms[p.optString("id")]?.put("enabled", p.optBoolean("enabled")) ?: run { failure = "no alarm '${p.optString("id")}'" }
            "sna" -> p.optString("name").takeIf { it.isNotBlank() }
                ?.let { d.sounds[it] = (d.sounds[it] ?: JSONObject().put("name", it)).put("origin", p.optString("origin").ifBlank { "custom" }) }
                ?: run { failure = "sna needs a name" }
            "snr" -> if (d.sounds.remove(p.optString("name")) == null) failure = "no sound '${p.optString("name")}'"
            else -> failure = "unknown command '$cmd'"
        }
        val id = "cmd_" + hex(8)
        val result = JSONObject().put("commandId", id).put("deviceId", d.id)
            .put("status", if (failure == null) "succeeded" else "failed")
        failure?.let { result.put("errorCode", "DEVICE_REJECTED").put("detail", it) }
        commands[id] = result
        key?.let { idempotent[u.id + it] = id }
        if (failure == null) {
            if (cmd != "get" && cmd != "snl") record(d)
            push(audience(d), envelope("st", statePayload(d), d.id, "device"))
        }
        return json(result)
    }

    /** Series over the window from the states recorded at each change. */
    private fun history(d: Device, window: String, metrics: String?): MockResponse {
        val (duration, step) = WINDOWS[window] ?: throw Problem(422, "VALIDATION_ERROR", "window must be one of ${WINDOWS.keys}")
        val to = System.currentTimeMillis() / 1000
        val from = to - duration
        val inWindow = d.history.filter { it.first in from..to }
        val names = metrics?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: inWindow.flatMap { (_, st) -> st.keys().asSequence().filter { numberOf(st.opt(it)) != null }.toList() }.distinct()
        val series = JSONObject()
        val stats = JSONObject()
        for (name in names) {
            val pts = inWindow.mapNotNull { (t, st) -> numberOf(st.opt(name))?.let { t to it } }
            series.put(name, JSONObject().put("points", JSONArray(pts.map { JSONObject().put("t", it.first).put("v", it.second) })))
            if (pts.isNotEmpty()) {
                val v = pts.map { it.second }
                stats.put(name, JSONObject().put("min", v.min()).put("max", v.max()).put("avg", v.average())
                    .put("latest", v.last()).put("samples", v.size))
            }
        }
        return json(JSONObject().put("deviceId", d.id).put("type", d.type).put("from", from).put("to", to)
            .put("stepSec", step).put("series", series).put("stats", stats))
    }

    private fun reset(d: Device) {
        d.state.keys().asSequence().toList().forEach { d.state.remove(it) }
        d.alarms.clear()
        d.state.put("on", false)
        if (d.type.uppercase().contains("PURIFIER")) d.state.put("level", 1).put("nightLight", false).put("nightLightBrightness", 40)
    }

    private fun record(d: Device) {
        d.updatedMs = System.currentTimeMillis()
        d.history.add(d.updatedMs / 1000 to JSONObject(d.state.toString()))
    }

    /** "owner", "ctl", "view", or null when [u] does not see [d]. */
    private fun permissionOf(d: Device, u: User): String? = if (d.ownerId == u.id) "owner" else
        shares.values.firstOrNull { it.deviceId == d.id && it.memberPhone == u.phone && it.status == "accepted" }?.permission

    private fun audience(d: Device): Set<String> = setOf(d.ownerId) +
        shares.values.filter { it.deviceId == d.id && it.status == "accepted" }.mapNotNull { users[it.memberPhone]?.id }

    private fun summary(d: Device, u: User): JSONObject {
        val perm = permissionOf(d, u)
        return JSONObject().put("deviceId", d.id).put("displayName", d.name).put("type", d.type).put("model", d.type)
            .put("connectivity", "online").put("room", d.room).put("favorite", d.favorite)
            .put("role", if (perm == "owner") "owner" else "shared_$perm")
            .put("permission", if (perm == "owner") JSONObject.NULL else perm)
            .put("lastSeenAt", iso(d.updatedMs)).put("stateUpdatedAt", iso(d.updatedMs))
    }

    private fun view(d: Device, u: User): JSONObject {
        val state = JSONObject(d.state.toString())
        val air = JSONObject()
        AIR.forEach { (flat, camel) -> if (d.state.has(flat)) air.put(camel, d.state.get(flat)) }
        if (air.length() > 0) state.put("air", air)
        val controls = JSONArray().put(control("device.power", "toggle")).put(control("device.find", "action"))
        if (d.state.has("level")) {
            controls.put(control("purifier.level", "slider").put("constraints", JSONObject().put("min", 1).put("max", 4).put("step", 1)))
            controls.put(control("purifier.night_light", "night_light"))
        }
        return summary(d, u).put("state", state).put("controls", controls)
            .put("alarms", JSONArray(d.alarms.values)).put("sounds", JSONArray(d.sounds.values))
    }

    private fun control(key: String, kind: String) = JSONObject().put("key", key).put("kind", kind).put("labelKey", key)

    private fun statePayload(d: Device): JSONObject = JSONObject(d.state.toString()).put("deviceId", d.id)
        .put("alarms", JSONArray(d.alarms.values)).put("sounds", JSONArray(d.sounds.values))

    // ── shares ─────────────────────────────────────────────────────────────────────────────────

    private fun share(u: User, p: JSONObject): MockResponse {
        val action = p.optString("action")
        if (action == "list") return json(envelope("sh", JSONObject().put("ok", true).put("list", shareList(u))))
        val sh: Share
        if (action == "inv") {
            val d = devices[DeviceIds.parseBindId(p.optString("deviceId")) ?: ""]
            if (d == null || d.ownerId != u.id) throw Problem(403, "OWNER_REQUIRED", "only the owner shares a device")
            val member = e164(p.optString("memberPhone"))
            if (!PHONE.matches(member)) throw Problem(422, "INVALID_PHONE", "memberPhone must be a mainland mobile number")
            if (member == u.phone) throw Problem(409, "SHARE_SELF_INVITE", "cannot share with yourself")
            if (shares.values.any { it.deviceId == d.id && it.memberPhone == member && it.status in OPEN }) {
                throw Problem(409, "SHARE_ALREADY_OPEN", "an open share exists for this phone")
            }
            sh = Share("sh_" + hex(6), d.id, u.id, member, if (p.optString("permission") == "view") "view" else "ctl",
                System.currentTimeMillis() / 1000)
            shares[sh.id] = sh
        } else {
            sh = shares[p.optString("shareId")] ?: throw Problem(404, "SHARE_NOT_FOUND", "no such share")
            when (action) {
                "ok", "no" -> {
                    if (sh.memberPhone != u.phone) throw Problem(403, "SHARE_FORBIDDEN", "the share is for another phone")
                    if (sh.status != "pending") throw Problem(409, "SHARE_NOT_PENDING", "share is ${sh.status}")
                    sh.status = if (action == "ok") "accepted" else "rejected"
                }
                "rv" -> {
                    if (sh.ownerId != u.id && sh.memberPhone != u.phone) throw Problem(403, "SHARE_FORBIDDEN", "not your share")
                    if (sh.status !in OPEN) throw Problem(409, "SHARE_NOT_PENDING", "share is ${sh.status}")
                    sh.status = "revoked"
                }
                else -> throw Problem(422, "VALIDATION_ERROR", "unknown share action '$action'")
            }
        }
        val wire = shareJson(sh)
        push(setOfNotNull(sh.ownerId, users[sh.memberPhone]?.id), envelope("sh", JSONObject().put("sh", wire)))
        return json(envelope("sh", JSONObject().put("ok", true).put("sh", wire)))
    }

    private fun shareList(u: User) = JSONArray(shares.values.filter { it.ownerId == u.id || it.memberPhone == u.phone }.map { shareJson(it) })

    private fun shareJson(s: Share): JSONObject {
        val owner = users.values.first { it.id == s.ownerId }
        return JSONObject().put("shareId", s.id).put("deviceId", s.deviceId).put("deviceName", devices[s.deviceId]?.name.orEmpty())
            .put("ownerPhone", owner.phone).put("ownerName", owner.name).put("memberPhone", s.memberPhone)
            .put("memberName", users[s.memberPhone]?.name.orEmpty()).put("permission", s.permission)
            .put("status", s.status).put("createdAt", s.createdSec)
    }

    // ── voice ──────────────────────────────────────────────────────────────────────────────────

    private fun voiceTurn(r: RecordedRequest): MockResponse {
        val parts = multipart(r)
        val session = parts["session_id"]?.second?.decodeToString().orEmpty()
        val audio = parts["audio"]?.second
        val transcript = parts["transcript"]?.second?.decodeToString()?.trim().orEmpty()
            .ifBlank { audio?.let { heard(it.size.toLong()) } ?: throw Problem(422, "VALIDATION_ERROR", "transcript or audio required") }
        val device = parts["device_id"]?.second?.decodeToString()?.let { devices[it]?.name }
        return json(JSONObject().put("success", true).put("sessionId", session).put("transcript", transcript)
            .put("message", answer(transcript, device)).put("intent", "chat").put("ttsErrorCode", "TTS_UNAVAILABLE"))
    }

    private fun heard(bytes: Long) = "[${bytes} bytes of audio, ${bytes / 32} ms of 16 kHz PCM16]"

    private fun answer(transcript: String, device: String?) =
        "Heard: $transcript" + (device?.let { " (device: $it)" } ?: "")

    /** Server side of {base}/voice/ws for [userId]: pushes go here; hello / audio / audio_end / turn. */
    private fun voiceSocket(userId: String) = object : WebSocketListener() {
        var session = ""
        var deviceName: String? = null
        var received = 0L

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@CloudStandIn) { sockets[webSocket] = userId }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            received += bytes.size
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = runCatching { JSONObject(text) }.getOrNull()
            when (o?.optString("type")) {
                "hello" -> {
                    session = o.optString("sessionId")
                    deviceName = synchronized(this@CloudStandIn) { devices[o.optString("deviceId")]?.name }
                    received = 0
                    webSocket.send(JSONObject().put("type", "hello_ack").put("sessionId", session).toString())
                }
                "audio_end" -> turn(webSocket, heard(received)).also { received = 0 }
                "turn" -> turn(webSocket, o.optString("transcript"))
                else -> webSocket.send(JSONObject().put("type", "error").put("code", "VALIDATION_ERROR")
                    .put("detail", "unknown frame: ${text.take(80)}").toString())
            }
        }

        private fun turn(ws: WebSocket, transcript: String) {
            ws.send(JSONObject().put("type", "transcript").put("text", transcript).put("final", true).toString())
            ws.send(JSONObject().put("type", "message").put("text", answer(transcript, deviceName)).toString())
            ws.send(JSONObject().put("type", "tts").put("ttsErrorCode", "TTS_UNAVAILABLE").toString())
            ws.send(JSONObject().put("type", "turn_done").put("sessionId", session).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            drop(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = drop(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = drop(webSocket)

        private fun drop(ws: WebSocket) {
            synchronized(this@CloudStandIn) { sockets.remove(ws) }
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────────────────────

    private fun push(userIds: Set<String>, env: JSONObject) {
        sockets.filterValues { it in userIds }.keys.forEach { it.send(env.toString()) }
    }

    private fun envelope(cmd: String, p: JSONObject, targetId: String? = null, type: String = "server"): JSONObject =
        JSONObject().put("msgId", hex(4)).put("type", type).apply { targetId?.let { put("targetId", it) } }
            .put("cmd", cmd).put("p", p).put("ts", System.currentTimeMillis() / 1000)

    private fun body(r: RecordedRequest): JSONObject = r.body.clone().readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }

    private fun payload(r: RecordedRequest): JSONObject = body(r).let { it.optJSONObject("p") ?: it }

    /** Form parts by name: (file name or "", bytes). */
    private fun multipart(r: RecordedRequest): Map<String, Pair<String, ByteArray>> {
        val boundary = r.getHeader("Content-Type")?.toMediaType()?.parameter("boundary")
            ?: throw Problem(422, "VALIDATION_ERROR", "multipart body expected")
        val out = HashMap<String, Pair<String, ByteArray>>()
        MultipartReader(r.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val cd = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
                val file = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1).orEmpty()
                out[name] = file to part.body.readByteArray()
            }
        }
        return out
    }

    private fun json(o: JSONObject, status: Int = 200) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json").setBody(o.toString())

    private fun problem(status: Int, code: String, detail: String) =
        json(JSONObject().put("code", code).put("detail", detail).put("traceId", "tr_" + hex(6)), status)

    private fun numberOf(v: Any?): Double? = when (v) {
        is Boolean -> if (v) 1.0 else 0.0
        is Number -> v.toDouble()
        else -> null
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    private fun e164(raw: String): String = raw.trim().replace(" ", "").let { if (it.matches(Regex("^1\\d{10}$"))) "+86$it" else it }

    private fun mask(phone: String) = if (phone.length > 8) phone.take(6) + "****" + phone.takeLast(4) else phone

    private companion object {
        const val BASE = "/api/app/v1/"
        val PHONE = Regex("^\\+861[3-9]\\d{9}$")
        val OPEN = setOf("pending", "accepted")
        val ID_KEYS = setOf("deviceId", "did", "mac")
        val WINDOWS = mapOf("1h" to (3600L to 10), "6h" to (21600L to 60), "24h" to (86400L to 60), "7d" to (604800L to 300))
        val AIR = listOf(
            "pm25" to "pm25UgM3", "temperature" to "temperatureC", "humidity" to "humidityPercent",
            "tvoc" to "tvocUgM3", "co2" to "co2Ppm", "hcho" to "hchoUgM3",
        )
    }
}
