/*
 * Converts SmartDevice values to and from org.json objects, and folds cloud lists, control states,
 * property and telemetry payloads and device views into devices the app already holds.
 * toJson/fromJson and listToJson/listFromJson form the round trip for the local cache, and
 * fromJson clamps ranges and fills in defaults for missing keys. mergeAuraSummaries and
 * mergeCloudList match cloud entries to cached devices by canonical id and place local-only
 * devices at the end. applyAuraDeviceView unwraps an envelope, flattens its state and passes it to
 * applyPropertyParams. applyPropertyParams runs applyControlState on the dotted keys first and
 * then reads the short aliases, so an alias read later overwrites a value set earlier. The apply
 * and merge functions build results with copy instead of writing into the device they receive.
 */
package com.example.air_purifier.data

import com.example.air_purifier.mqtt.DeviceIds
import com.example.air_purifier.net.AuraDeviceSummary
import com.example.air_purifier.net.WireEnvelope
import com.example.air_purifier.net.WireJson
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Holds no fields, so each result depends only on the arguments, except for the random ids that
 * alarmsFromJson gives to alarms that have none.
 */
object DeviceCodec {

    /**
     * Writes every persisted field under the same key that fromJson reads, so a device written
     * here and read back keeps its values, provided they were already inside the ranges fromJson
     * clamps to.
     */
    fun toJson(device: SmartDevice): JSONObject {
        // Alarms are serialized with alarmToJson, so each one carries its long-form keys ("hour",
        // "days" and so on). alarmsFromJson reads those keys as the fallback after the short ones.
        val alarmsJson = JSONArray()
        device.alarms.forEach { alarmsJson.put(alarmToJson(it)) }
        val sounds = soundsToJson(device.alarmSounds)
        return JSONObject().apply {
            put("id", device.id)
            put("type", device.type.name)
            put("name", device.name)
            put("room", device.room)
            put("online", device.online)
            put("poweredOn", device.poweredOn)
            put("level", device.level)
            put("installMode", device.installMode)
            put("metricValue", device.metricValue)
            put("favorite", device.favorite)
            put("nightLightOn", device.nightLightOn)
            put("nightLightBrightness", device.nightLightBrightness)
            put("deviceBssid", device.deviceBssid)
            put("deviceIp", device.deviceIp)
            put("radarLinkMode", device.radarLinkMode.name)
            put("radarUsbKey", device.radarUsbKey)
            put("radarUsbLabel", device.radarUsbLabel)
            put("audioVolume", device.audioVolume)
            put("audioMuted", device.audioMuted)
            put("wakeWord", device.wakeWord)
            // The option strings are stored as a plain JSON array, and fromJson reads it back
            // through stringList, which drops blank entries.
            put("wakeWordOptions", JSONArray(device.wakeWordOptions))
            put("connectivity", device.connectivity)
            put("lastSeenAt", device.lastSeenAt)
            put("stateUpdatedAt", device.stateUpdatedAt)
            put("model", device.model)
            put("auraControls", controlsToJson(device.auraControls))
            put("role", device.role)
            // A missing permission is stored as an explicit JSON null instead of omitting the key.
            // permissionFromLink then reads it back as no permission unless the stored role is
            // "shared_view" or "shared_ctl".
            put("sharePermission", device.sharePermission?.name ?: JSONObject.NULL)
            put("airSensors", sensorsToJson(device.airSensors))
            put("vitalSigns", vitalSignsToJson(device.vitalSigns))
            put("fallSigns", fallSignsToJson(device.fallSigns))
            put("alarms", alarmsJson)
            put("alarmSounds", sounds)
        }
    }

    /**
     * Returns null only when "id" is missing or blank. Every other field falls back to a default
     * or is clamped, so malformed cache entries still load.
     */
    fun fromJson(obj: JSONObject): SmartDevice? {
        // A missing "type" and an unrecognised one both end up as AIR_PURIFIER, because parseType
        // falls back to that type when parseTypeOrNull gives null.
        val type = parseType(obj.optString("type", DeviceType.AIR_PURIFIER.name))
        val id = obj.optString("id")
        if (id.isBlank()) return null
        // A blank "connectivity" is passed as null, so normalizeConnectivity receives a fallback
        // built from the legacy "online" flag, which defaults to true. The normalized value then
        // decides online, so the two fields agree after loading.
        val rawConnectivity = obj.optString("connectivity")
        val normalizedConnectivity = AuraTime.normalizeConnectivity(
            rawConnectivity.takeIf { it.isNotBlank() },
            if (obj.optBoolean("online", true)) "online" else "offline",
        )
        // The level is clamped to 1..maxLevel for the parsed type. installMode uses optInt only
        // when the key exists, because a plain optInt would turn a missing key into 0 instead of
        // the type's default. Alarm sounds also accept the older "sounds" key.
        return SmartDevice(
            id = id,
            type = type,
            name = obj.optString("name", type.displayName),
            room = obj.optString("room", "客厅"),
            online = normalizedConnectivity == "online",
            poweredOn = obj.optBoolean("poweredOn", false),
            level = obj.optInt("level", Catalog.defaultLevel(type)).coerceIn(1, type.maxLevel()),
            installMode = type.coerceInstallMode(
                if (obj.has("installMode")) obj.optInt("installMode") else type.defaultInstallMode(),
            ),
            metricValue = obj.optInt("metricValue", Catalog.defaultMetric(type)),
            favorite = obj.optBoolean("favorite", false),
            nightLightOn = obj.optBoolean("nightLightOn", false),
            nightLightBrightness = obj.optInt("nightLightBrightness", NightLightControl.DEFAULT_BRIGHTNESS).coerceIn(0, 100),
            deviceBssid = obj.optString("deviceBssid"),
            deviceIp = obj.optString("deviceIp"),
            radarLinkMode = parseRadarLink(obj.optString("radarLinkMode")),
            radarUsbKey = obj.optString("radarUsbKey"),
            radarUsbLabel = obj.optString("radarUsbLabel"),
            audioVolume = obj.optInt("audioVolume", 50).coerceIn(0, 100),
            audioMuted = obj.optBoolean("audioMuted", false),
            wakeWord = obj.optString("wakeWord"),
            wakeWordOptions = stringList(obj.optJSONArray("wakeWordOptions")),
            connectivity = normalizedConnectivity,
            lastSeenAt = obj.optString("lastSeenAt").ifBlank { null },
            stateUpdatedAt = obj.optString("stateUpdatedAt").ifBlank { null },
            model = obj.optString("model"),
            auraControls = controlsFromJson(obj.optJSONArray("auraControls")),
            role = parseLinkRole(obj.optString("role", "owner")),
            sharePermission = permissionFromLink(
                roleRaw = obj.optString("role"),
                permissionRaw = obj.optString("sharePermission"),
            ),
            airSensors = sensorsFromJson(obj.optJSONObject("airSensors"), type),
            vitalSigns = vitalSignsFromJson(obj.optJSONObject("vitalSigns"), type),
            fallSigns = fallSignsFromJson(obj.optJSONObject("fallSigns"), type),
            alarms = alarmsFromJson(obj.optJSONArray("alarms")),
            alarmSounds = soundsFromJson(
                obj.optJSONArray("alarmSounds") ?: obj.optJSONArray("sounds"),
            ),
        )
    }

    /**
     * Uses the same per-device layout as toJson, so listFromJson can read the result.
     */
    fun listToJson(list: List<SmartDevice>): String {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        return arr.toString()
    }

    /**
     * Null or blank input gives an empty list. Malformed JSON, or an element that is not an
     * object, throws a JSONException from the org.json calls. Entries that fromJson rejects
     * because their id is blank are dropped without a gap.
     */
    fun listFromJson(raw: String?): List<SmartDevice> {
        if (raw.isNullOrBlank()) return emptyList()
        val arr = JSONArray(raw)
        val out = ArrayList<SmartDevice>()
        for (i in 0 until arr.length()) {
            fromJson(arr.getJSONObject(i))?.let(out::add)
        }
        return out
    }

    /**
     * Never returns null. Anything parseTypeOrNull cannot recognise becomes AIR_PURIFIER, so use
     * parseTypeOrNull when "unknown" must stay distinguishable.
     */
    fun parseType(raw: String?): DeviceType =
        parseTypeOrNull(raw) ?: DeviceType.AIR_PURIFIER

    /** 返回 null 表示无法识别的产品型号。 */
    fun parseTypeOrNull(raw: String?): DeviceType? {
        // The input is normalized before matching: " mmwave-radar " becomes "MMWAVE_RADAR" and
        // maps to DeviceType.MMWAVE_RADAR. Names outside the alias list are tried as enum constant
        // names, and a failed valueOf gives null.
        val key = raw?.trim().orEmpty().uppercase().replace('-', '_')
        // "AURA", "UNKNOWN" and empty input are treated as unrecognised on purpose, so callers can
        // fall back to another source, such as the model or the local type.
        if (key.isEmpty() || key == "AURA" || key == "UNKNOWN") return null
        return when (key) {
            "AIR_PURIFIER", "PURIFIER" -> DeviceType.AIR_PURIFIER
            "MILLIMETER_WAVE", "MMWAVE", "MMWAVE_RADAR", "RADAR" -> DeviceType.MMWAVE_RADAR
            "VITAL_RADAR", "MMWAVE_VITAL", "VITAL", "LIFE_SIGNS", "LIFE_SIGN" ->
                DeviceType.MMWAVE_VITAL
            "FALL_RADAR", "MMWAVE_FALL", "FALL" -> DeviceType.MMWAVE_FALL
            else -> runCatching { DeviceType.valueOf(key) }.getOrNull()
        }
    }

    /**
     * Only "USB" in any case selects USB. Null, blank and every other value select MQTT.
     */
    fun parseRadarLink(raw: String?): RadarLinkMode =
        when (raw?.trim()?.uppercase()) {
            "USB" -> RadarLinkMode.USB
            else -> RadarLinkMode.MQTT
        }

    /**
     * Case-insensitive. "ctl" and "control" both mean CONTROL, and anything else, including null,
     * gives null.
     */
    fun parseSharePermission(raw: String?): SharePermission? =
        when (raw?.trim()?.lowercase()) {
            "view" -> SharePermission.VIEW
            "ctl", "control" -> SharePermission.CONTROL
            else -> null
        }

    /** 链接角色（owner / shared）。 */
    fun parseLinkRole(raw: String?): String =
        when (raw?.trim()?.lowercase()) {
            "shared", "member", "shared_view", "shared_ctl" -> "shared"
            else -> "owner"
        }

    /**
     * An explicit permission wins over the one implied by the role. For example, role
     * "shared_view" with permission "control" gives CONTROL. Role "shared_ctl" with no permission
     * gives CONTROL. Role "owner" with no permission gives null.
     */
    fun permissionFromLink(roleRaw: String?, permissionRaw: String?): SharePermission? {
        parseSharePermission(permissionRaw)?.let { return it }
        return when (roleRaw?.trim()?.lowercase()) {
            "shared_view" -> SharePermission.VIEW
            "shared_ctl" -> SharePermission.CONTROL
            else -> null
        }
    }

    /**
     * Null gives an empty list. Blank elements are skipped, so ["", "hi"] becomes ["hi"].
     */
    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i)
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /**
     * Writes the same layout that parseAuraControls reads back. The "constraints" object is
     * attached only when at least one of min, max, step or options is set, and a null bound is
     * left out instead of being written as a JSON null.
     */
    private fun controlsToJson(controls: List<AuraControl>): JSONArray {
        val arr = JSONArray()
        controls.forEach { c ->
            val constraints = JSONObject()
            c.min?.let { constraints.put("min", it) }
            c.max?.let { constraints.put("max", it) }
            c.step?.let { constraints.put("step", it) }
            if (c.options.isNotEmpty()) constraints.put("options", JSONArray(c.options))
            arr.put(
                JSONObject().apply {
                    put("key", c.key)
                    put("kind", c.kind)
                    put("labelKey", c.labelKey)
                    put("enabled", c.enabled)
                    put("requiresConfirmation", c.requiresConfirmation)
                    if (constraints.length() > 0) put("constraints", constraints)
                },
            )
        }
        return arr
    }

    /**
     * Cached controls go through the same parser as controls from the cloud, so entries with an
     * unsupported kind or a blank key are dropped on load.
     */
    private fun controlsFromJson(arr: JSONArray?): List<AuraControl> = parseAuraControls(arr)

    /**
     * 将云端设备摘要与本地缓存合并（以 deviceId 为准）。
     * 本地已有设备保留控制/传感细节；仅云端存在的设备用默认值补齐基础字段。
     */
    fun mergeAuraSummaries(
        local: List<SmartDevice>,
        cloud: List<AuraDeviceSummary>,
    ): List<SmartDevice> {
        // An empty cloud list returns the local list unchanged. Local devices are therefore kept,
        // not cleared, when the cloud answers with no devices.
        if (cloud.isEmpty()) return local
        val consumed = HashSet<String>()
        val result = LinkedHashMap<String, SmartDevice>()
        for (cd in cloud) {
            // The cloud id is parsed twice: once for a MAC used in fallback matching and once for
            // the canonical id that becomes the device id. If parseBindId gives null, the raw
            // cloud id is used as is.
            val mac = DeviceIds.fromBssid(cd.deviceId)
            val canonicalId = DeviceIds.parseBindId(cd.deviceId) ?: cd.deviceId
            // Every matched local id is recorded so that it is not appended again as local-only,
            // even when the match came through the MAC and the device is renamed to canonicalId
            // below.
            val existing = findLocalForCloud(local, canonicalId, mac)
            if (existing != null) consumed.add(existing.id)

            // 已有设备只认 productType，否则沿用本地类型；新设备再回退到 model
            val resolvedType = parseTypeOrNull(cd.productType)
            // A new device falls back from productType to model to AIR_PURIFIER. A matched device
            // uses only productType and otherwise keeps its local type (see existingType).
            val newType = resolvedType
                ?: parseTypeOrNull(cd.model)
                ?: DeviceType.AIR_PURIFIER

            // Online is taken from the normalized connectivity string and not from a separate
            // flag, so the two fields always agree on merged devices.
            val connectivity = AuraTime.normalizeConnectivity(cd.connectivity)
            val online = connectivity == "online"

            // For a matched device, cloud values replace local ones only when they are present and
            // non-blank. Local control, sensor, alarm and sound data is kept through copy.
            // installMode is coerced again because the type may have changed.
            val merged = if (existing != null) {
                val existingType = resolvedType ?: existing.type
                existing.copy(
                    id = canonicalId,
                    type = existingType,
                    name = cd.displayName?.takeIf { it.isNotBlank() } ?: existing.name,
                    room = cd.room?.takeIf { it.isNotBlank() } ?: existing.room,
                    online = online,
                    favorite = cd.favorite ?: existing.favorite,
                    deviceBssid = existing.deviceBssid.ifBlank { mac ?: "" },
                    connectivity = connectivity,
                    lastSeenAt = cd.lastSeenAt ?: existing.lastSeenAt,
                    stateUpdatedAt = cd.stateUpdatedAt ?: existing.stateUpdatedAt,
                    model = cd.model?.takeIf { it.isNotBlank() } ?: existing.model,
                    role = parseLinkRole(cd.role?.takeIf { it.isNotBlank() } ?: existing.role),
                    sharePermission = permissionFromLink(cd.role, cd.permission) ?: existing.sharePermission,
                    installMode = existingType.coerceInstallMode(existing.installMode),
                )
            } else {
                // Devices that only the cloud lists start from catalog defaults for their type.
                // The sensor, vital and fall blocks are placeholders until the first state or
                // telemetry payload arrives, and the alarm list starts empty.
                SmartDevice(
                    id = canonicalId,
                    type = newType,
                    name = cd.displayName?.takeIf { it.isNotBlank() } ?: newType.displayName,
                    room = cd.room?.takeIf { it.isNotBlank() } ?: "客厅",
                    online = online,
                    favorite = cd.favorite ?: false,
                    deviceBssid = mac ?: "",
                    connectivity = connectivity,
                    lastSeenAt = cd.lastSeenAt,
                    stateUpdatedAt = cd.stateUpdatedAt,
                    model = cd.model,
                    role = parseLinkRole(cd.role),
                    sharePermission = permissionFromLink(cd.role, cd.permission),
                    level = Catalog.defaultLevel(newType),
                    installMode = newType.defaultInstallMode(),
                    metricValue = Catalog.defaultMetric(newType),
                    airSensors = Catalog.defaultSensors(newType),
                    vitalSigns = Catalog.defaultVitalSigns(newType),
                    fallSigns = Catalog.defaultFallSigns(newType),
                    alarms = emptyList(),
                )
            }
            // Keyed by canonical id, so two cloud entries with the same canonical id give one
            // device. The later entry wins its values, while LinkedHashMap keeps the position of
            // the first.
            result[canonicalId] = merged
        }
        // 保留本地未在云端列表中的设备。
        val localOnly = local.filter { it.id !in consumed && it.id !in result.keys }
        // Result order is the cloud order, followed by the remaining local devices in their
        // original order.
        return result.values.toList() + localOnly
    }

    private fun findLocalForCloud(
        local: List<SmartDevice>,
        canonicalId: String,
        mac: String?,
    ): SmartDevice? {
        // A case-insensitive id match is tried first. Only when that fails, and the MAC is
        // non-blank, is each local device's id or stored BSSID compared through
        // DeviceIds.fromBssid.
        return local.find { it.id.equals(canonicalId, ignoreCase = true) }
            ?: mac?.takeIf { it.isNotBlank() }?.let { m ->
                local.find {
                    DeviceIds.fromBssid(it.id) == m ||
                        DeviceIds.fromBssid(it.deviceBssid) == m
                }
            }
    }

    /**
     * 用云端列表校准本地缓存：按云端类型/在线/名称刷新、为新设备补齐默认传感数据；
     * 不在云端列表中的本地设备保留在末尾。
     */
    fun mergeCloudList(local: List<SmartDevice>, cloud: JSONArray): List<SmartDevice> {
        // An empty array returns local unchanged, the same rule mergeAuraSummaries follows.
        if (cloud.length() == 0) return local
        // Mutable so that a cloud id listed twice merges its second entry into the result of the
        // first instead of into the original local device.
        val localById = local.associateBy { it.id }.toMutableMap()
        val cloudIds = ArrayList<String>()
        for (i in 0 until cloud.length()) {
            val obj = cloud.optJSONObject(i) ?: continue
            // The id is read from "deviceId", then "did", then "id". An entry with none of them is
            // skipped, like a non-object entry.
            val id = obj.optString("deviceId").ifBlank {
                obj.optString("did").ifBlank { obj.optString("id") }
            }
            if (id.isBlank()) continue
            // Only the canonical id is used from here on, so the local cache must already be keyed
            // by canonical ids for existing devices to be matched.
            val canonicalId = DeviceIds.parseBindId(id) ?: id
            cloudIds.add(canonicalId)
            val existing = localById[canonicalId]
            // A blank type keeps the local type (AIR_PURIFIER for a new device). A non-blank but
            // unrecognised type becomes AIR_PURIFIER through parseType, even for an existing
            // device.
            val typeRaw = obj.optString("type").ifBlank { obj.optString("ty") }
            val type = if (typeRaw.isBlank()) {
                existing?.type ?: DeviceType.AIR_PURIFIER
            } else {
                parseType(typeRaw)
            }
            val name = obj.optString("name").ifBlank { obj.optString("nm") }
            val room = obj.optString("room").ifBlank { obj.optString("rm") }
            // Short keys win over long ones, and a missing key gives null, so the local value
            // survives. A new device defaults to not favourite and, below, to online.
            val favorite = when {
                obj.has("fav") -> obj.optBoolean("fav")
                obj.has("favorite") -> obj.optBoolean("favorite")
                else -> existing?.favorite
            }
            val online = when {
                obj.has("ol") -> obj.optBoolean("ol")
                obj.has("online") -> obj.optBoolean("online")
                else -> existing?.online
            }
            // Only the listing fields are refreshed. Level, sensors, alarms and the other device
            // data come through copy unchanged, and the role falls back to the local role when the
            // cloud role is blank.
            val next = if (existing != null) {
                existing.copy(
                    type = type,
                    name = name.ifBlank { existing.name },
                    room = room.ifBlank { existing.room },
                    online = online ?: existing.online,
                    favorite = favorite ?: existing.favorite,
                    role = parseLinkRole(obj.optString("role").ifBlank { existing.role }),
                    sharePermission = permissionFromLink(obj.optString("role"), obj.optString("permission"))
                        ?: existing.sharePermission,
                )
            } else {
                // New devices get catalog defaults for the resolved type, the same way
                // mergeAuraSummaries fills in cloud-only devices.
                SmartDevice(
                    id = canonicalId,
                    type = type,
                    name = name.ifBlank { type.displayName },
                    room = room.ifBlank { "客厅" },
                    online = online ?: true,
                    favorite = favorite ?: false,
                    level = Catalog.defaultLevel(type),
                    installMode = type.defaultInstallMode(),
                    metricValue = Catalog.defaultMetric(type),
                    airSensors = Catalog.defaultSensors(type),
                    vitalSigns = Catalog.defaultVitalSigns(type),
                    fallSigns = Catalog.defaultFallSigns(type),
                    alarms = emptyList(),
                    role = parseLinkRole(obj.optString("role")),
                    sharePermission = permissionFromLink(obj.optString("role"), obj.optString("permission")),
                )
            }
            localById[canonicalId] = next
        }
        // Any local device whose id appears in the cloud list is already included through
        // localById, so it is excluded here to avoid a second copy.
        val localOnly = local.filter { it.id !in cloudIds }
        // An id listed twice in the cloud array gives one device, in its first place.
        return cloudIds.distinct().mapNotNull { localById[it] } + localOnly
    }

    /**
     * The Float temperature is widened to Double so the numeric put overload is used, and
     * sensorsFromJson reads it back with optDouble and narrows it to Float.
     */
    private fun sensorsToJson(s: AirSensors) = JSONObject().apply {
        put("temperatureC", s.temperatureC.toDouble())
        put("humidityPercent", s.humidityPercent)
        put("tvocUgM3", s.tvocUgM3)
        put("co2Ppm", s.co2Ppm)
        put("hchoUgM3", s.hchoUgM3)
    }

    /**
     * A missing block takes the catalog defaults for the type. A present block with missing keys
     * takes the fixed fallbacks below instead, which need not match the catalog defaults.
     */
    private fun sensorsFromJson(obj: JSONObject?, type: DeviceType): AirSensors {
        if (obj == null) return Catalog.defaultSensors(type)
        return AirSensors(
            temperatureC = obj.optDouble("temperatureC", 24.0).toFloat(),
            humidityPercent = obj.optInt("humidityPercent", 48),
            tvocUgM3 = obj.optInt("tvocUgM3", 180),
            co2Ppm = obj.optInt("co2Ppm", 720),
            hchoUgM3 = obj.optInt("hchoUgM3", 35),
        )
    }

    private fun vitalSignsToJson(v: VitalSigns) = JSONObject().apply {
        put("presence", v.presence)
        put("heartRateBpm", v.heartRateBpm)
        put("breathRateRpm", v.breathRateRpm)
        put("motionLevel", v.motionLevel)
        put("distanceCm", v.distanceCm)
        put("sleepStage", v.sleepStage)
        put("inBed", v.inBed)
    }

    /**
     * A missing block takes the catalog defaults. "present" is accepted as an older name for
     * presence, and every number is clamped: heart rate to 0..250, breath rate to 0..80, sleep
     * stage to 0..3.
     */
    private fun vitalSignsFromJson(obj: JSONObject?, type: DeviceType): VitalSigns {
        if (obj == null) return Catalog.defaultVitalSigns(type)
        return VitalSigns(
            presence = obj.optBoolean("presence", obj.optBoolean("present", false)),
            heartRateBpm = obj.optInt("heartRateBpm", 0).coerceIn(0, 250),
            breathRateRpm = obj.optInt("breathRateRpm", 0).coerceIn(0, 80),
            motionLevel = obj.optInt("motionLevel", 0).coerceIn(0, 100),
            distanceCm = obj.optInt("distanceCm", 0).coerceIn(0, 1000),
            sleepStage = obj.optInt("sleepStage", 0).coerceIn(0, 3),
            inBed = obj.optBoolean("inBed", false),
        )
    }

    private fun fallSignsToJson(v: FallSigns) = JSONObject().apply {
        put("presence", v.presence)
        put("moveState", v.moveState)
        put("motionLevel", v.motionLevel)
        put("distanceCm", v.distanceCm)
        put("targetX", v.targetX)
        put("targetY", v.targetY)
        put("targetH", v.targetH)
        put("speed", v.speed)
        put("fall", v.fall)
        put("fallX", v.fallX)
        put("fallY", v.fallY)
        put("dwell", v.dwell)
    }

    /**
     * Coordinates and speed are clamped to the signed 16-bit range, -32768..32767, and moveState
     * to 0..2. A missing block takes the catalog defaults for the type.
     */
    private fun fallSignsFromJson(obj: JSONObject?, type: DeviceType): FallSigns {
        if (obj == null) return Catalog.defaultFallSigns(type)
        return FallSigns(
            presence = obj.optBoolean("presence", false),
            moveState = obj.optInt("moveState", 0).coerceIn(0, 2),
            motionLevel = obj.optInt("motionLevel", 0).coerceIn(0, 100),
            distanceCm = obj.optInt("distanceCm", 0).coerceIn(0, 1000),
            targetX = obj.optInt("targetX", 0).coerceIn(-32768, 32767),
            targetY = obj.optInt("targetY", 0).coerceIn(-32768, 32767),
            targetH = obj.optInt("targetH", 0).coerceIn(-32768, 32767),
            speed = obj.optInt("speed", 0).coerceIn(-32768, 32767),
            fall = obj.optBoolean("fall", false),
            fallX = obj.optInt("fallX", 0).coerceIn(-32768, 32767),
            fallY = obj.optInt("fallY", 0).coerceIn(-32768, 32767),
            dwell = obj.optBoolean("dwell", false),
        )
    }

    fun alarmToJson(alarm: DeviceAlarm) = JSONObject().apply {
        put("id", alarm.id)
        put("enabled", alarm.enabled)
        put("hour", alarm.hour)
        put("minute", alarm.minute)
        put("label", alarm.label)
        // Days are sorted so the same set always serializes in the same order, because the
        // iteration order of a Set is not fixed.
        put("days", JSONArray(alarm.days.sorted()))
        put("soundEnabled", alarm.soundEnabled)
        put("purifierEnabled", alarm.purifierEnabled)
        put("purifierMode", alarm.purifierMode)
        put("nightLightEnabled", alarm.nightLightEnabled)
        put("nightLightBrightness", alarm.nightLightBrightness)
        // A blank sound name is left out, and alarmsFromJson reads a missing name back as an empty
        // string.
        if (alarm.soundName.isNotBlank()) {
            put("soundName", alarm.soundName)
        }
    }

    /**
     * 将控制状态（点分键）增量合并入设备。
     */
    fun applyControlState(device: SmartDevice, state: JSONObject): SmartDevice {
        // Each key is applied only if present, so a partial state changes only those fields. The
        // function returns early on an empty object.
        var d = device
        if (state.length() == 0) return d
        if (state.has("device.power")) {
            d = d.copy(poweredOn = state.optBoolean("device.power"))
        }
        if (state.has("purifier.level")) {
            d = applyLegalLevel(d, state.optInt("purifier.level"))
        }
        if (state.has("radar.install_mode")) {
            d = applyLegalInstallMode(d, state.optInt("radar.install_mode"))
        }
        if (state.has("audio.volume")) {
            d = d.copy(audioVolume = state.optInt("audio.volume").coerceIn(0, 100))
        }
        if (state.has("audio.mute")) {
            d = d.copy(audioMuted = state.optBoolean("audio.mute"))
        }
        if (state.has("device.wake_word")) {
            d = d.copy(wakeWord = state.optString("device.wake_word"))
        }
        // When the night-light object is present, a missing "on" turns the light off, because
        // optBoolean defaults to false. A missing brightness keeps the current value.
        state.optJSONObject("purifier.night_light")?.let { nl ->
            d = d.copy(
                nightLightOn = nl.optBoolean("on"),
                nightLightBrightness = nl.optInt("brightness", d.nightLightBrightness).coerceIn(0, 100),
            )
        }
        // One presence flag is written into both the vital and the fall blocks, whatever the
        // device type.
        if (state.has("radar.presence")) {
            val p = state.optBoolean("radar.presence")
            d = d.copy(
                vitalSigns = d.vitalSigns.copy(presence = p),
                fallSigns = d.fallSigns.copy(presence = p),
            )
        }
        // The PM2.5 reading goes into metricValue, with negatives raised to 0.
        if (state.has("air.pm25UgM3")) {
            d = d.copy(metricValue = state.optInt("air.pm25UgM3").coerceAtLeast(0))
        }
        if (state.has("radar.inBed")) {
            d = d.copy(vitalSigns = d.vitalSigns.copy(inBed = state.optBoolean("radar.inBed")))
        }
        // The fall block is rebuilt only when at least one of its three keys is present. moveState
        // is clamped to 0..2.
        if (state.has("radar.fall") || state.has("radar.dwell") || state.has("radar.moveState")) {
            var fs = d.fallSigns
            if (state.has("radar.fall")) fs = fs.copy(fall = state.optBoolean("radar.fall"))
            if (state.has("radar.dwell")) fs = fs.copy(dwell = state.optBoolean("radar.dwell"))
            if (state.has("radar.moveState")) {
                fs = fs.copy(moveState = state.optInt("radar.moveState").coerceIn(0, 2))
            }
            d = d.copy(fallSigns = fs)
        }
        // The air block is written back only if a key changed it, so an unchanged device keeps its
        // original airSensors instance.
        var air = d.airSensors
        if (state.has("air.temperatureC")) air = air.copy(temperatureC = state.optDouble("air.temperatureC").toFloat())
        if (state.has("air.humidityPercent")) air = air.copy(humidityPercent = state.optInt("air.humidityPercent").coerceIn(0, 100))
        if (state.has("air.tvocUgM3")) air = air.copy(tvocUgM3 = state.optInt("air.tvocUgM3").coerceAtLeast(0))
        if (state.has("air.co2Ppm")) air = air.copy(co2Ppm = state.optInt("air.co2Ppm").coerceAtLeast(0))
        if (state.has("air.hchoUgM3")) air = air.copy(hchoUgM3 = state.optInt("air.hchoUgM3").coerceAtLeast(0))
        if (air != d.airSensors) d = d.copy(airSensors = air)

        // Presence and inBed were already copied into d above. So only the five keys read here can
        // make vitals differ from d.vitalSigns and start the metricValue update.
        var vitals = d.vitalSigns
        if (state.has("radar.heartRateBpm")) vitals = vitals.copy(heartRateBpm = state.optInt("radar.heartRateBpm").coerceIn(0, 250))
        if (state.has("radar.breathRateRpm")) vitals = vitals.copy(breathRateRpm = state.optInt("radar.breathRateRpm").coerceIn(0, 80))
        if (state.has("radar.motionLevel")) vitals = vitals.copy(motionLevel = state.optInt("radar.motionLevel").coerceIn(0, 100))
        if (state.has("radar.distanceCm")) vitals = vitals.copy(distanceCm = state.optInt("radar.distanceCm").coerceIn(0, 1000))
        if (state.has("radar.sleepStage")) vitals = vitals.copy(sleepStage = state.optInt("radar.sleepStage").coerceIn(0, 3))
        if (vitals != d.vitalSigns) {
            // The heart rate replaces metricValue only while someone is present and the rate is
            // positive. For example, presence true with radar.heartRateBpm 72 sets metricValue to
            // 72, while presence false leaves the PM2.5 or earlier value in place.
            val hr = when {
                vitals.presence && vitals.heartRateBpm > 0 -> vitals.heartRateBpm
                else -> d.metricValue
            }
            d = d.copy(vitalSigns = vitals, metricValue = hr)
        }
        return d
    }

    /**
     * 合并属性载荷（控制、环境传感量、体征、跌倒、告警事件码、闹钟与铃声）。
     */
    fun applyPropertyParams(device: SmartDevice, params: JSONObject): SmartDevice {
        // The dotted keys are applied first. The short and long aliases below run afterwards and
        // overwrite them, so for {"purifier.level":2,"lv":3} the final level is 3 if the type
        // allows it.
        var d = applyControlState(device, params)
        // The type is switched before any alias is read, so the vital-radar and fall-radar
        // branches below see the reported type.
        d = adoptReportedType(d, params)

        // firstKey picks the first alias present, so "on" wins over "poweredOn" when both are
        // sent.
        firstKey(params, "on", "poweredOn")?.let {
            d = d.copy(poweredOn = params.optBoolean(it))
        }
        firstKey(params, "level", "lv")?.let {
            d = applyLegalLevel(d, params.optInt(it))
        }
        firstKey(params, "installMode", "install_mode")?.let {
            d = applyLegalInstallMode(d, params.optInt(it))
        }
        // Unlike air.pm25UgM3 in applyControlState, these aliases are written without clamping.
        firstKey(params, "pm25", "pm", "metricValue")?.let {
            d = d.copy(metricValue = params.optInt(it))
        }
        firstKey(params, "nightLight", "nl", "nightLightOn")?.let {
            d = d.copy(nightLightOn = params.optBoolean(it))
        }
        firstKey(params, "nightLightBrightness", "nlb")?.let {
            d = d.copy(nightLightBrightness = params.optInt(it).coerceIn(0, 100))
        }
        firstKey(params, "online", "ol")?.let {
            d = d.copy(online = params.optBoolean(it))
        }

        // 环境传感量（t/rh/tv/co2/hcho）写入 airSensors。
        var air = d.airSensors
        firstKey(params, "temperature", "temperatureC", "t")?.let {
            // A temperature sent as a string is ignored and the previous value is kept. Humidity
            // and the gas readings here are taken as they are, without the clamping
            // applyControlState applies.
            if (params.opt(it) !is String) {
                air = air.copy(temperatureC = params.optDouble(it).toFloat())
            }
        }
        firstKey(params, "humidity", "humidityPercent", "rh")?.let {
            air = air.copy(humidityPercent = params.optInt(it))
        }
        firstKey(params, "tvoc", "tvocUgM3", "tv")?.let {
            air = air.copy(tvocUgM3 = params.optInt(it))
        }
        firstKey(params, "co2", "co2Ppm")?.let {
            air = air.copy(co2Ppm = params.optInt(it))
        }
        firstKey(params, "hcho", "hchoUgM3")?.let {
            air = air.copy(hchoUgM3 = params.optInt(it))
        }
        if (air != d.airSensors) d = d.copy(airSensors = air)

        // 生命体征（存在/心率/呼吸/移动/距离/睡眠），跌倒雷达跳过
        if (!d.type.isFallRadar) {
            // Vital fields are read from a nested "vitalSigns" object when there is one, otherwise
            // from the top level. The heart rate becomes metricValue only on vital-radar devices
            // with someone present.
            val vitals = applyVitalParams(d.vitalSigns, params)
            if (vitals != d.vitalSigns) {
                val hr = when {
                    d.type.isVitalRadar && vitals.presence && vitals.heartRateBpm > 0 ->
                        vitals.heartRateBpm
                    else -> d.metricValue
                }
                d = d.copy(vitalSigns = vitals, metricValue = hr)
            }
        }

        // 跌倒检测（移动状态/跌倒/滞留/目标坐标），生命雷达跳过
        if (!d.type.isVitalRadar) {
            // Non-vital devices, air purifiers included, take fall fields from "fallSigns" or the
            // top level. A shared alias such as "presence" can therefore update both blocks on a
            // purifier.
            val falls = applyFallParams(d.fallSigns, params)
            if (falls != d.fallSigns) d = d.copy(fallSigns = falls)
        }

        // 告警事件码
        val code = params.optString("code").uppercase()
        // Event codes only raise the flags. Neither code clears fall or dwell; that happens only
        // through an explicit false value in a later payload.
        when (code) {
            "FALL" -> d = d.copy(fallSigns = d.fallSigns.copy(fall = true))
            "DWELL" -> d = d.copy(fallSigns = d.fallSigns.copy(dwell = true))
        }

        // A present alarm array replaces the whole list, and "al" wins over "alarms". An absent
        // array leaves the current alarms alone.
        val alarms = params.optJSONArray("al") ?: params.optJSONArray("alarms")
        if (alarms != null) {
            d = d.copy(alarms = alarmsFromJson(alarms))
        }
        // Sounds are searched in the payload and in its p, data and result objects before the
        // plain "sounds" key. A present array replaces the whole sound list.
        val soundsArr = soundsArrayFromPayload(params)
            ?: params.optJSONArray("sounds")
        if (soundsArr != null) {
            d = d.copy(alarmSounds = soundsFromJson(soundsArr))
        }
        return d
    }

    /**
     * 合并遥测载荷：环境传感量、体征、跌倒、PM2.5 与在线状态。
     */
    fun applyTelemetryParams(device: SmartDevice, params: JSONObject): SmartDevice {
        // Runs the same dotted-key and type steps as applyPropertyParams, but reads no alarms,
        // sounds or event codes.
        var d = applyControlState(device, params)
        d = adoptReportedType(d, params)

        // Unlike applyPropertyParams, airSensors is always copied back even when nothing changed.
        var air = d.airSensors
        firstKey(params, "temperature", "temperatureC", "t")?.let {
            if (params.opt(it) !is String) {
                air = air.copy(temperatureC = params.optDouble(it).toFloat())
            }
        }
        firstKey(params, "humidity", "humidityPercent", "rh")?.let { air = air.copy(humidityPercent = params.optInt(it)) }
        firstKey(params, "tvoc", "tvocUgM3", "tv")?.let { air = air.copy(tvocUgM3 = params.optInt(it)) }
        firstKey(params, "co2", "co2Ppm")?.let { air = air.copy(co2Ppm = params.optInt(it)) }
        firstKey(params, "hcho", "hchoUgM3")?.let { air = air.copy(hchoUgM3 = params.optInt(it)) }
        d = d.copy(airSensors = air)

        // 与传入设备比较：控制状态带来的体征变化也会重新计算 metricValue
        if (!d.type.isFallRadar) {
            val vitals = applyVitalParams(d.vitalSigns, params)
            // The check is against device, the input, not d. If vitals differ from the original
            // device, metricValue is recomputed even when applyVitalParams itself changed nothing.
            if (vitals != device.vitalSigns) {
                val hr = when {
                    d.type.isVitalRadar && vitals.presence && vitals.heartRateBpm > 0 ->
                        vitals.heartRateBpm
                    else -> d.metricValue
                }
                d = d.copy(vitalSigns = vitals, metricValue = hr)
            }
        }

        // Same check against the input device as for vitals. Any fall change made by
        // applyControlState is kept, because falls starts from d.fallSigns.
        if (!d.type.isVitalRadar) {
            val falls = applyFallParams(d.fallSigns, params)
            if (falls != device.fallSigns) d = d.copy(fallSigns = falls)
        }

        // PM2.5 写入 metricValue
        firstKey(params, "pm25", "pm", "metricValue")?.let {
            // Runs after the heart-rate step, so a payload that carries both "pm25" and a heart
            // rate ends with the PM2.5 value in metricValue.
            d = d.copy(metricValue = params.optInt(it))
        }

        // An explicit online flag overrides whatever applyControlState or the earlier steps left
        // in place.
        firstKey(params, "online", "ol")?.let { d = d.copy(online = params.optBoolean(it)) }
        return d
    }

    /**
     * 将设备视图（含 state/controls/alarms/sounds）合并入设备。
     * [view] 可为业务体或完整信封。
     */
    fun applyAuraDeviceView(current: SmartDevice, view: JSONObject): SmartDevice {
        // After unwrapping, top-level keys and the envelope's p fields sit at one level, and for
        // folding commands "state" holds p's fields too.
        val data = unwrapAuraView(view)
        // A blank connectivity is passed as null, so the current device's connectivity is the
        // fallback handed to normalizeConnectivity.
        val rawConnectivity = data.optString("connectivity")
        val connectivity = AuraTime.normalizeConnectivity(
            rawConnectivity.takeIf { it.isNotBlank() },
            current.connectivity,
        )
        val stateModel = data.optJSONObject("state") ?: JSONObject()
        // Nested air readings are lifted to flat keys so that applyControlState and the alias
        // readers in applyPropertyParams can see them.
        val stateParams = flattenDeviceState(stateModel)
        // The name is taken from "displayName", then "name", then the current name. The timestamps
        // accept both camelCase and snake_case keys.
        val nextName = data.optString("displayName").ifBlank {
            data.optString("name").ifBlank { current.name }
        }
        val nextModel = data.optString("model").ifBlank { current.model }
        val nextLastSeen = data.optString("lastSeenAt").ifBlank {
            data.optString("last_seen_at")
        }
        val nextStateUpdated = data.optString("stateUpdatedAt").ifBlank {
            data.optString("state_updated_at")
        }
        // Blank timestamps keep the current values, which may be null.
        val nextLastSeenResolved = nextLastSeen.ifBlank { current.lastSeenAt }
        val nextStateUpdatedResolved = nextStateUpdated.ifBlank { current.stateUpdatedAt }
        // Base fields are set before the state is applied, so an "online" or "ol" key inside the
        // state can still override the online flag derived from connectivity.
        val withBase = applyPropertyParams(
            current.copy(
                name = nextName,
                online = connectivity == "online",
                connectivity = connectivity,
                lastSeenAt = nextLastSeenResolved,
                stateUpdatedAt = nextStateUpdatedResolved,
                model = nextModel,
            ),
            stateParams,
        )
        // The whole view object is applied a second time only when alarm or sound arrays are
        // present. That pass also runs its top-level keys through applyControlState and the
        // aliases again.
        val withSections = if (
            data.has("alarms") || data.has("al") || data.has("sounds")
        ) {
            applyPropertyParams(withBase, data)
        } else {
            withBase
        }
        // A view without usable controls keeps the device's current control list instead of
        // clearing it.
        val controls = parseAuraControls(data.optJSONArray("controls"))
        val withControls = if (controls.isNotEmpty()) {
            withSections.copy(auraControls = controls)
        } else withSections
        // The wake-word options come from the "device.wake_word" control. They are replaced only
        // when that control lists at least one option.
        val wakeOpts = wakeOptionsFromControls(controls)
        return if (wakeOpts.isNotEmpty()) withControls.copy(wakeWordOptions = wakeOpts) else withControls
    }

    /** 展开信封：把信封本身与 `p` 的字段合并到同一层，必要时把 `p` 折叠进 `state`。 */
    private fun unwrapAuraView(view: JSONObject): JSONObject {
        // A view that WireJson.parse does not accept as an envelope is returned unchanged and
        // treated as the business body.
        val env = WireJson.parse(view) ?: return view
        val merged = JSONObject()
        // The envelope's own keys are copied first and p's keys second, so a key present in both
        // takes p's value.
        copyJsonKeys(view, merged)
        copyJsonKeys(env.p, merged)
        // p's "name" is used as displayName only when none was given, so applyAuraDeviceView finds
        // a name under either key.
        if (merged.optString("displayName").isBlank() && env.p.has("name")) {
            merged.put("displayName", env.p.optString("name"))
        }
        val stateModel = merged.optJSONObject("state") ?: JSONObject()
        // For the commands listed in shouldFoldEnvelopeState, p's fields are also copied into a
        // flattened "state" object and overwrite any state key with the same name.
        if (shouldFoldEnvelopeState(env)) {
            val state = flattenDeviceState(stateModel)
            copyJsonKeys(env.p, state)
            merged.put("state", state)
        }
        return merged
    }

    /**
     * The command is compared case-insensitively against nine fixed values. Any other command, or
     * one that equals none of them, leaves the state as it is.
     */
    private fun shouldFoldEnvelopeState(env: WireEnvelope): Boolean =
        env.cmd.equals("st", true) ||
            env.cmd.equals("set", true) ||
            env.cmd.equals("tel", true) ||
            env.cmd.equals("als", true) ||
            env.cmd.equals("ald", true) ||
            env.cmd.equals("ale", true) ||
            env.cmd.equals("snl", true) ||
            env.cmd.equals("sna", true) ||
            env.cmd.equals("snr", true)

    /**
     * A shallow copy. Nested objects and arrays are shared, not cloned, and an existing key in the
     * target is overwritten.
     */
    private fun copyJsonKeys(from: JSONObject, to: JSONObject) {
        val keys = from.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            to.put(key, from.get(key))
        }
    }

    /**
     * Returns an empty list when no such control exists or it has no options.
     */
    private fun wakeOptionsFromControls(controls: List<AuraControl>): List<String> =
        controls.find { it.key == "device.wake_word" }?.options.orEmpty()

    /** `controls` 数组 → [AuraControl]，跳过不支持的 kind 与空 key。 */
    fun parseAuraControls(arr: JSONArray?): List<AuraControl> {
        // Null gives an empty list. Non-object entries are skipped, like entries with an
        // unsupported kind or a blank key.
        if (arr == null) return emptyList()
        val out = ArrayList<AuraControl>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The kind is trimmed and lowercased before the check, so " Toggle " matches "toggle"
            // if that kind is supported. The stored kind is the normalized one.
            val kind = o.optString("kind").trim().lowercase()
            if (kind !in AuraControl.supportedKinds) continue
            val key = o.optString("key").trim()
            if (key.isBlank()) continue
            // A bound is set only when its key exists, so a missing bound stays null instead of
            // becoming 0. labelKey falls back to the key, and enabled defaults to true.
            val c = o.optJSONObject("constraints")
            out.add(
                AuraControl(
                    key = key,
                    kind = kind,
                    labelKey = o.optString("labelKey", key),
                    enabled = o.optBoolean("enabled", true),
                    min = c?.takeIf { it.has("min") }?.optInt("min"),
                    max = c?.takeIf { it.has("max") }?.optInt("max"),
                    step = c?.takeIf { it.has("step") }?.optInt("step"),
                    options = stringList(c?.optJSONArray("options")),
                    requiresConfirmation = o.optBoolean("requiresConfirmation", false),
                ),
            )
        }
        return out
    }

    /**
     * Tries the payload itself first, then its "p", "data" and "result" objects in that order, and
     * returns the first sound array it finds, or null.
     */
    fun soundsArrayFromPayload(json: JSONObject?): JSONArray? {
        if (json == null) return null
        arrayFromPayload(json)?.let { return it }.run {
            arrayFromPayload(json.optJSONObject("p"))?.let { return it }
            arrayFromPayload(json.optJSONObject("data"))?.let { return it }
            arrayFromPayload(json.optJSONObject("result"))?.let { return it }
        }
        return null
    }

    /**
     * For each key in order, the value is accepted as a JSON array, as a string that parses as a
     * JSON array, or as an object holding "items" or "sounds".
     */
    private fun arrayFromPayload(obj: JSONObject?): JSONArray? {
        if (obj == null) return null
        for (key in listOf("sounds", "Sounds", "items")) {
            obj.optJSONArray(key)?.let { return it }
            val raw = obj.opt(key) ?: continue
            when (raw) {
                is String ->
                    if (raw.trim().startsWith("[")) {
                        // A string that starts with "[" but fails to parse is skipped, and the
                        // search goes on with the next key instead of throwing.
                        runCatching { JSONArray(raw) }.getOrNull()?.let { return it }
                    }
                is JSONObject -> {
                    raw.optJSONArray("items")?.let { return it }
                    raw.optJSONArray("sounds")?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Entries without a non-blank name are dropped. size and updatedAt become null when the key is
     * absent or holds a JSON null, so they never default to 0.
     */
    fun soundsFromJson(arr: JSONArray?): List<AlarmSound> {
        if (arr == null) return emptyList()
        val out = ArrayList<AlarmSound>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isEmpty()) continue
            // Codes "1"/"local" map to "local" and "2"/"custom" map to "custom". Any other value
            // is kept untrimmed and in its original case, so "Cloud" stays "Cloud", and a blank
            // value becomes "custom".
            val originRaw = o.optString("origin").trim().lowercase()
            val origin = when (originRaw) {
                "1", "local" -> "local"
                "2", "custom" -> "custom"
                else -> o.optString("origin").ifBlank { "custom" }
            }
            out.add(
                AlarmSound(
                    name = name,
                    origin = origin,
                    size = if (o.has("size") && !o.isNull("size")) o.optLong("size") else null,
                    updatedAt = if (o.has("updatedAt") && !o.isNull("updatedAt")) {
                        o.optLong("updatedAt")
                    } else {
                        null
                    },
                ),
            )
        }
        return out
    }

    fun soundsToJson(list: List<AlarmSound>): JSONArray {
        val arr = JSONArray()
        list.forEach { s ->
            arr.put(
                JSONObject().apply {
                    put("name", s.name)
                    put("origin", s.origin)
                    // Null size and updatedAt are left out, and soundsFromJson reads them back as
                    // null.
                    s.size?.let { put("size", it) }
                    s.updatedAt?.let { put("updatedAt", it) }
                },
            )
        }
        return arr
    }

    /**
     * 复制 `state` 对象，并把 `air` 子对象中的传感量提升为点分键、原名与短名（已有键不覆盖）。
     */
    internal fun flattenDeviceState(state: JSONObject): JSONObject {
        // A shallow copy of every key first, so lifted values never hide the original keys.
        val out = JSONObject()
        val keys = state.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            out.put(k, state.get(k))
        }
        // Without an "air" object the copy is returned as it is.
        val air = state.optJSONObject("air") ?: return out
        fun liftAir(camel: String, dotted: String, snake: String?) {
            if (!air.has(camel)) return
            val v = air.get(camel)
            // Existing keys are never overwritten. For example, state {"air":{"pm25UgM3":12}}
            // gains "air.pm25UgM3", "pm25UgM3" and "pm25", all 12, unless the state already holds
            // any of them.
            if (!out.has(dotted)) out.put(dotted, v)
            if (!out.has(camel)) out.put(camel, v)
            if (snake != null && !out.has(snake)) out.put(snake, v)
        }
        liftAir("pm25UgM3", "air.pm25UgM3", "pm25")
        liftAir("temperatureC", "air.temperatureC", "temperature")
        liftAir("humidityPercent", "air.humidityPercent", "humidity")
        liftAir("tvocUgM3", "air.tvocUgM3", "tvoc")
        liftAir("co2Ppm", "air.co2Ppm", "co2")
        liftAir("hchoUgM3", "air.hchoUgM3", "hcho")
        return out
    }

    /** 上报的产品型号与本地不一致时切换类型（仅净化器、生命雷达与跌倒雷达）。 */
    private fun adoptReportedType(device: SmartDevice, params: JSONObject): SmartDevice {
        // Reads "type", then "ty". A blank or unrecognised value leaves the device untouched.
        val raw = params.optString("type").ifBlank { params.optString("ty") }
        val parsed = parseTypeOrNull(raw) ?: return device
        // Only AIR_PURIFIER and types whose isFallRadar or isVitalRadar is true are adopted. Any
        // other recognised type is ignored, and so is a value equal to the current type.
        val legal = parsed == DeviceType.AIR_PURIFIER || parsed.isFallRadar || parsed.isVitalRadar
        if (!legal || parsed == device.type) return device
        return device.copy(type = parsed)
    }

    /**
     * A legal level is stored as it is. On a radar an illegal level is dropped. Other types clamp
     * it, so with a maxLevel() of 4 a raw 9 becomes 4 and 0 becomes 1.
     */
    private fun applyLegalLevel(device: SmartDevice, raw: Int): SmartDevice {
        if (device.type.isLegalLevel(raw)) return device.copy(level = raw)
        if (device.type.isRadar) return device
        return device.copy(level = raw.coerceIn(1, device.type.maxLevel()))
    }

    /**
     * An illegal install mode is ignored, never clamped, so the previous mode stays.
     */
    private fun applyLegalInstallMode(device: SmartDevice, raw: Int): SmartDevice {
        if (device.type.isLegalInstallMode(raw)) return device.copy(installMode = raw)
        return device
    }

    /**
     * Each field reads its short key first and its long key second. A missing field takes a fixed
     * default: 07:30, enabled, sound on, purifier off, purifier mode 1.
     */
    private fun alarmsFromJson(arr: JSONArray?): List<DeviceAlarm> {
        if (arr == null) return emptyList()
        val out = ArrayList<DeviceAlarm>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // The days are collected into a set, so repeated values collapse. An element that is
            // not a number becomes 0 through optInt.
            val daysArr = o.optJSONArray("d") ?: o.optJSONArray("days")
            val days = mutableSetOf<Int>()
            if (daysArr != null) {
                for (j in 0 until daysArr.length()) {
                    days.add(daysArr.optInt(j))
                }
            }
            // An alarm without an id gets a new random UUID on every parse, so reading the same
            // id-less payload twice gives different ids.
            out.add(
                DeviceAlarm(
                    id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                    enabled = if (o.has("en")) o.optBoolean("en") else o.optBoolean("enabled", true),
                    hour = (if (o.has("h")) o.optInt("h") else o.optInt("hour", 7)).coerceIn(0, 23),
                    minute = (if (o.has("m")) o.optInt("m") else o.optInt("minute", 30)).coerceIn(0, 59),
                    label = o.optString("lb").ifBlank { o.optString("label", "闹钟") },
                    days = days.ifEmpty { setOf(1, 2, 3, 4, 5) },
                    soundEnabled = when {
                        // Each when-branch uses the first key present, so an explicit false under
                        // "snd" wins over a true under "soundEnabled".
                        o.has("snd") -> o.optBoolean("snd")
                        o.has("sound") -> o.optBoolean("sound")
                        else -> o.optBoolean("soundEnabled", true)
                    },
                    purifierEnabled = when {
                        o.has("pu") -> o.optBoolean("pu")
                        o.has("purifier") -> o.optBoolean("purifier")
                        else -> o.optBoolean("purifierEnabled", false)
                    },
                    purifierMode = (
                        when {
                            o.has("plv") -> o.optInt("plv")
                            o.has("purifierLevel") -> o.optInt("purifierLevel")
                            else -> o.optInt("purifierMode", 1)
                        }
                        ).coerceIn(1, 4),
                    nightLightEnabled = when {
                        o.has("nl") -> o.optBoolean("nl")
                        o.has("nightLight") -> o.optBoolean("nightLight")
                        else -> o.optBoolean("nightLightEnabled", false)
                    },
                    nightLightBrightness = (
                        when {
                            o.has("nlb") -> o.optInt("nlb")
                            else -> o.optInt("nightLightBrightness", NightLightControl.DEFAULT_BRIGHTNESS)
                        }
                        ).coerceIn(0, 100),
                    soundName = o.optString("soundName").trim(),
                ),
            )
        }
        return out
    }

    /**
     * Returns the first listed key that exists in the object, even if its value is JSON null, or
     * null when none does.
     */
    private fun firstKey(obj: JSONObject, vararg keys: String): String? =
        keys.firstOrNull { obj.has(it) }

    private fun applyVitalParams(current: VitalSigns, params: JSONObject): VitalSigns {
        // A nested "vitalSigns" object is read in place of the top level when present, so
        // top-level vital aliases are then ignored.
        val o = params.optJSONObject("vitalSigns") ?: params
        var v = current
        o.firstAliasBoolean("presence", "present", "pr")?.let { v = v.copy(presence = it) }
        o.firstAliasInt("heartRateBpm", "heartRate", "heart_rate", "hr")?.let {
            v = v.copy(heartRateBpm = it.coerceIn(0, 250))
        }
        o.firstAliasInt("breathRateRpm", "breathRate", "breath_rate", "br")?.let {
            v = v.copy(breathRateRpm = it.coerceIn(0, 80))
        }
        o.firstAliasInt("motionLevel", "motion", "mo")?.let {
            v = v.copy(motionLevel = it.coerceIn(0, 100))
        }
        o.firstAliasInt("distanceCm", "distance", "dist")?.let {
            v = v.copy(distanceCm = it.coerceIn(0, 1000))
        }
        // The let returns Unit when "sleepStage" exists, so the elvis branch runs, and "slp" is
        // read, only when "sleepStage" is absent.
        o.firstAliasInt("sleepStage")?.let {
            v = v.copy(sleepStage = it.coerceIn(0, 3))
        } ?: o.firstAliasInt("slp")?.let { v = v.copy(sleepStage = it.coerceIn(0, 3)) }
        o.firstAliasBoolean("inBed", "in_bed")?.let { v = v.copy(inBed = it) }
        return v
    }

    private fun applyFallParams(current: FallSigns, params: JSONObject): FallSigns {
        // Like applyVitalParams, a nested "fallSigns" object replaces the top level as the source
        // when present.
        val o = params.optJSONObject("fallSigns") ?: params
        var v = current
        o.firstAliasBoolean("presence", "present", "pr")?.let { v = v.copy(presence = it) }
        o.firstAliasInt("moveState", "move_state")?.let { v = v.copy(moveState = it.coerceIn(0, 2)) }
        o.firstAliasInt("motionLevel", "motion", "mo")?.let { v = v.copy(motionLevel = it.coerceIn(0, 100)) }
        o.firstAliasInt("distanceCm", "distance", "dist")?.let { v = v.copy(distanceCm = it.coerceIn(0, 1000)) }
        o.firstAliasInt("targetX", "target_x")?.let { v = v.copy(targetX = it.coerceIn(-32768, 32767)) }
        o.firstAliasInt("targetY", "target_y")?.let { v = v.copy(targetY = it.coerceIn(-32768, 32767)) }
        o.firstAliasInt("targetH", "target_h")?.let { v = v.copy(targetH = it.coerceIn(-32768, 32767)) }
        o.firstAliasInt("speed")?.let { v = v.copy(speed = it.coerceIn(-32768, 32767)) }
        o.firstAliasBoolean("fall")?.let { v = v.copy(fall = it) }
        o.firstAliasInt("fallX", "fall_x")?.let { v = v.copy(fallX = it.coerceIn(-32768, 32767)) }
        o.firstAliasInt("fallY", "fall_y")?.let { v = v.copy(fallY = it.coerceIn(-32768, 32767)) }
        o.firstAliasBoolean("dwell")?.let { v = v.copy(dwell = it) }
        return v
    }

    /**
     * Returns null only when no alias exists. A present but non-numeric value gives 0 from optInt.
     */
    private fun JSONObject.firstAliasInt(vararg keys: String): Int? =
        firstKey(this, *keys)?.let { optInt(it) }

    /**
     * Returns null only when no alias exists. A present value that optBoolean cannot read as a
     * boolean gives false.
     */
    private fun JSONObject.firstAliasBoolean(vararg keys: String): Boolean? =
        firstKey(this, *keys)?.let { optBoolean(it) }
}
