/*
 * Fixed demo data and helpers for a smart-home app: alarm-sound rules, Chinese label tables,
 * per-type default values, simulated devices and sample devices and scenes. The per-type defaults
 * feed mockDevice, which builds a base SmartDevice and then overrides fields for each type.
 * applyMockDevices splices those simulated devices, recognised by the MOCK_ID_PREFIX id, into a
 * stored device list. The sound helpers reduce a path to a leaf name, validate it, check its
 * extension and map it to a MIME type, while mergeAlarmSounds places the built-in local sounds
 * ahead of device-reported ones.
 */
package com.example.air_purifier.data

/**
 * 静态 demo 目录：场景、设备与闹钟预设、指标标签与样例设备。
 */
object Catalog {

    const val MAX_ALARMS = 8

    const val MAX_CUSTOM_SOUNDS = 3

    /**
     * 1 * 1024 * 1024 = 1,048,576 bytes.
     */
    const val MAX_ALARM_SOUND_BYTES = 1 * 1024 * 1024

    /**
     * Entries are lowercase because alarmSoundExtension lowercases before the membership test.
     */
    val alarmSoundExts = setOf("wav", "mp3", "m4a", "aac", "ogg", "opus")

    /** 本地音效文件名，与设备上报的音效合并显示。 */
    val LOCAL_ALARM_SOUNDS = listOf("default.ogg", "dreamcatcher.ogg", "nightingale.ogg")

    /**
     * Local entries are keyed by lowercase name, so a device-reported local sound named
     * "Default.OGG" replaces the built-in "default.ogg". A LinkedHashMap keeps the original slot
     * on overwrite, so the built-ins keep their order and new local names follow them.
     */
    fun mergeAlarmSounds(deviceSounds: List<AlarmSound>): List<AlarmSound> {
        val map = linkedMapOf<String, AlarmSound>()
        LOCAL_ALARM_SOUNDS.forEach { name ->
            map[name.lowercase()] = AlarmSound(name, "local")
        }
        // 非本地音效不去重，追加在本地音效之后
        val deviceOnly = mutableListOf<AlarmSound>()
        deviceSounds.forEach { s ->
            if (s.isLocal) {
                // A later local sound with the same lowercase name overwrites an earlier one, so
                // only the last one survives.
                map[s.name.lowercase()] = s
            } else if (s.name.isNotBlank()) {
                // Non-local sounds with blank names are dropped, and duplicates are kept as
                // reported.
                deviceOnly.add(s)
            }
        }
        // Resulting order: the three built-ins, then the extra local sounds, then the non-local
        // sounds. With an empty input the result is just the three built-ins.
        return map.values + deviceOnly
    }

    /**
     * Strips everything up to the last forward or back slash. For example, "dir\\sub/x.mp3 "
     * becomes "x.mp3". Trimming happens last, so spaces before the name are kept if a slash
     * precedes them.
     */
    fun alarmSoundLeafName(raw: String): String =
        raw.substringAfterLast('/').substringAfterLast('\\').trim()

    fun isValidAlarmSoundName(name: String): Boolean {
        // The limit is 64 UTF-8 bytes, not characters. A CJK character takes 3 bytes, so 21 of
        // them pass and 22 fail.
        if (name.isEmpty() || name.toByteArray(Charsets.UTF_8).size > 64) return false
        // Any "..", even inside a name such as "a..b.mp3", is rejected together with both
        // separator kinds.
        if ('/' in name || '\\' in name || name.contains("..")) return false
        return true
    }

    /**
     * Takes the text after the last dot, or "" if there is no dot. For example, "Song.MP3" gives
     * "mp3" and ".ogg" gives "ogg".
     */
    fun alarmSoundExtension(name: String): String =
        name.substringAfterLast('.', "").lowercase()

    fun isAllowedAlarmSoundFile(name: String): Boolean =
        alarmSoundExtension(name) in alarmSoundExts

    /**
     * The fallback is used only for unlisted extensions, and only when it is non-blank. Otherwise
     * the result is the generic binary type.
     */
    fun mimeForAlarmSound(name: String, fallback: String? = null): String = when (alarmSoundExtension(name)) {
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/aac"
        "ogg" -> "audio/ogg"
        "opus" -> "audio/opus"
        else -> fallback?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
    }

    val rooms = listOf("客厅", "卧室", "书房", "厨房", "阳台")

    val weekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

    val purifierModeLabels = listOf("自动", "静音", "标准", "强力")

    val radarModeLabels = listOf("近距", "标准", "远距", "睡眠")

    /**
     * Modes are 1-based: mode 1 maps to index 0. Out-of-range values are clamped, so mode 0 gives
     * "自动" and mode 9 gives "强力".
     */
    fun purifierModeLabel(mode: Int): String =
        purifierModeLabels.getOrElse((mode - 1).coerceIn(0, purifierModeLabels.lastIndex)) { "自动" }

    /**
     * Smart lights get a 7:00 alarm. Every other type gets a 7:30 alarm with purifierMode 3, but
     * purifierEnabled is true only for AIR_PURIFIER.
     */
    fun newAlarm(type: DeviceType): DeviceAlarm = when (type) {
        DeviceType.SMART_LIGHT -> DeviceAlarm(
            enabled = true,
            hour = 7,
            minute = 0,
            days = setOf(1, 2, 3, 4, 5),
            soundEnabled = true,
            purifierEnabled = false,
            label = "起床开灯",
        )
        else -> DeviceAlarm(
            enabled = true,
            hour = 7,
            minute = 30,
            days = setOf(1, 2, 3, 4, 5),
            soundEnabled = true,
            purifierEnabled = type == DeviceType.AIR_PURIFIER,
            purifierMode = 3,
            label = "起床开启净化",
        )
    }

    /**
     * Types other than light and purifier start with no alarms, even though newAlarm accepts them.
     */
    fun defaultAlarms(type: DeviceType): List<DeviceAlarm> = when (type) {
        DeviceType.SMART_LIGHT -> listOf(newAlarm(DeviceType.SMART_LIGHT))
        DeviceType.AIR_PURIFIER -> listOf(newAlarm(DeviceType.AIR_PURIFIER))
        else -> emptyList()
    }

    /**
     * This `when` has no else branch, so adding a DeviceType entry fails to compile until a value
     * is added here. The same holds for metricLabel, levelLabel and the final `when` in
     * mockDevice.
     */
    fun defaultMetric(type: DeviceType): Int = when (type) {
        DeviceType.SMART_LIGHT -> 70
        DeviceType.AIR_PURIFIER -> 28
        DeviceType.MMWAVE_FALL, DeviceType.MMWAVE_VITAL, DeviceType.MMWAVE_RADAR -> 0
        DeviceType.HUMIDIFIER -> 45
        DeviceType.AIR_CONDITIONER -> 26
        DeviceType.ROBOT_VACUUM -> 0
        DeviceType.SMART_PLUG -> 12
    }

    /**
     * Both branches currently return a default AirSensors.
     */
    fun defaultSensors(type: DeviceType): AirSensors = when (type) {
        DeviceType.AIR_PURIFIER -> AirSensors()
        else -> AirSensors()
    }

    fun defaultVitalSigns(type: DeviceType): VitalSigns = when (type) {
        else -> VitalSigns()
    }

    fun defaultFallSigns(type: DeviceType): FallSigns = when (type) {
        else -> FallSigns()
    }

    /**
     * Stage codes 1–3 have labels, and any other value, including 0, shows "监测中".
     */
    fun sleepStageLabel(stage: Int): String = when (stage) {
        1 -> "清醒"
        2 -> "浅睡"
        3 -> "深睡"
        else -> "监测中"
    }

    fun metricLabel(type: DeviceType): String = when (type) {
        DeviceType.SMART_LIGHT -> "亮度 %"
        DeviceType.AIR_PURIFIER -> "PM2.5"
        DeviceType.MMWAVE_FALL -> "跌倒监测"
        DeviceType.MMWAVE_VITAL -> "心率 bpm"
        DeviceType.MMWAVE_RADAR -> "雷达"
        DeviceType.HUMIDIFIER -> "湿度 %"
        DeviceType.AIR_CONDITIONER -> "温度 ℃"
        DeviceType.ROBOT_VACUUM -> "清扫进度 %"
        DeviceType.SMART_PLUG -> "功率 W"
    }

    const val MOCK_ID_PREFIX = "sim:"

    /**
     * The id is built from the enum name, so it is unique per type, for example "sim:SMART_PLUG".
     */
    fun mockDeviceId(type: DeviceType): String = "$MOCK_ID_PREFIX${type.name}"

    fun isMockDeviceId(id: String): Boolean = id.startsWith(MOCK_ID_PREFIX)

    fun mockDevices(): List<SmartDevice> = DeviceType.entries.map { mockDevice(it) }

    /**
     * Real devices keep their order and the simulated ones are appended in DeviceType.entries
     * order. When disabled, every "sim:" device is removed.
     */
    fun applyMockDevices(local: List<SmartDevice>, enabled: Boolean): List<SmartDevice> {
        val remote = local.filterNot { isMockDeviceId(it.id) }
        if (!enabled) return remote
        val stored = local.filter { isMockDeviceId(it.id) }.associateBy { it.id }
        // A stored simulated device is preferred over a fresh one, so user edits to it persist.
        // Stored "sim:" ids with no matching type are dropped, and if an id appears twice
        // associateBy keeps the last one.
        return remote + mockDevices().map { stored[it.id] ?: it }
    }

    fun mockDevice(type: DeviceType): SmartDevice {
        val id = mockDeviceId(type)
        val name = "模拟${type.displayName}"
        val room = when (type) {
            DeviceType.AIR_PURIFIER, DeviceType.MMWAVE_FALL, DeviceType.HUMIDIFIER -> "客厅"
            DeviceType.SMART_LIGHT, DeviceType.MMWAVE_VITAL, DeviceType.AIR_CONDITIONER -> "卧室"
            else -> "书房"
        }
        // MMWAVE_VITAL gets level 4 here, while defaultLevel would give 2.
        val level = when (type) {
            DeviceType.MMWAVE_FALL -> 2
            DeviceType.MMWAVE_VITAL -> 4
            else -> defaultLevel(type)
        }
        val installMode = when (type) {
            DeviceType.MMWAVE_FALL -> type.defaultInstallMode()
            else -> type.defaultInstallMode()
        }
        // metricValue starts from defaultMetric and some branches below override it, for example
        // purifier 28 to 18 and light 70 to 55.
        val base = SmartDevice(
            id = id,
            type = type,
            name = name,
            room = room,
            online = true,
            poweredOn = true,
            level = level,
            installMode = installMode,
            metricValue = defaultMetric(type),
            connectivity = "online",
        )
        return when (type) {
            // mergeAlarmSounds(emptyList()) yields only the three built-in local sounds.
            DeviceType.AIR_PURIFIER -> base.copy(
                metricValue = 18,
                airSensors = AirSensors(temperatureC = 24.5f, humidityPercent = 52, tvocUgM3 = 160, co2Ppm = 680, hchoUgM3 = 28),
                alarms = defaultAlarms(DeviceType.AIR_PURIFIER),
                alarmSounds = mergeAlarmSounds(emptyList()),
            )
            DeviceType.SMART_LIGHT -> base.copy(
                metricValue = 55,
                alarms = defaultAlarms(DeviceType.SMART_LIGHT),
            )
            DeviceType.MMWAVE_VITAL -> base.copy(
                metricValue = 0,
                vitalSigns = VitalSigns(true, 0, 0, 12, 92, 0, true),
            )
            DeviceType.MMWAVE_FALL -> base.copy(
                metricValue = 0,
                level = 2,
                fallSigns = FallSigns(
                    presence = true,
                    moveState = 2,
                    motionLevel = 40,
                    distanceCm = 180,
                    targetX = 120,
                    targetY = 80,
                    targetH = 160,
                    speed = 12,
                ),
            )
            // The radar keeps the base values unchanged: level 1 and metric 0.
            DeviceType.MMWAVE_RADAR -> base
            DeviceType.HUMIDIFIER -> base.copy(metricValue = 45)
            DeviceType.AIR_CONDITIONER -> base.copy(metricValue = 26)
            DeviceType.ROBOT_VACUUM -> base.copy(metricValue = 35)
            DeviceType.SMART_PLUG -> base.copy(metricValue = 12)
        }
    }

    fun defaultLevel(type: DeviceType): Int = when (type) {
        DeviceType.MMWAVE_FALL, DeviceType.MMWAVE_VITAL -> 2
        else -> 1
    }

    fun levelLabel(type: DeviceType): String = when (type) {
        DeviceType.SMART_LIGHT -> "色温"
        DeviceType.AIR_PURIFIER -> "AI 风速"
        DeviceType.MMWAVE_FALL -> "探测档"
        DeviceType.MMWAVE_VITAL -> "监测范围档"
        DeviceType.MMWAVE_RADAR -> "监测模式"
        DeviceType.HUMIDIFIER -> "雾量"
        DeviceType.AIR_CONDITIONER -> "模式"
        DeviceType.ROBOT_VACUUM -> "吸力"
        DeviceType.SMART_PLUG -> "定时"
    }

    /**
     * The fixed "dev-" ids do not start with MOCK_ID_PREFIX, so applyMockDevices treats these
     * devices as real. The purifier has two alarms, the second at 22:00 on days 1–7 with sound off
     * and purifierMode 2.
     */
    fun sampleDevices(): List<SmartDevice> = listOf(
        SmartDevice(
            id = "dev-001", type = DeviceType.AIR_PURIFIER, name = "客厅AI净化器",
            room = "客厅", poweredOn = true, level = 2, metricValue = 18,
            airSensors = AirSensors(temperatureC = 24.5f, humidityPercent = 52, tvocUgM3 = 160, co2Ppm = 680, hchoUgM3 = 28),
            alarms = listOf(DeviceAlarm(
                enabled = true, hour = 7, minute = 30, days = setOf(1, 2, 3, 4, 5),
                soundEnabled = true, purifierEnabled = true, purifierMode = 3,
                label = "起床开启净化",
            )).plus(DeviceAlarm(
                enabled = true, hour = 22, minute = 0, days = setOf(1, 2, 3, 4, 5, 6, 7),
                soundEnabled = false, purifierEnabled = true, purifierMode = 2,
                label = "睡前静音净化",
            )),
        ),
        SmartDevice(
            id = "dev-002", type = DeviceType.SMART_LIGHT, name = "卧室台灯",
            room = "卧室", poweredOn = true, level = 3, metricValue = 55,
            alarms = defaultAlarms(DeviceType.SMART_LIGHT),
        ),
        SmartDevice(
            id = "dev-radar-vital-001", type = DeviceType.MMWAVE_VITAL, name = "卧室生命体征雷达",
            room = "卧室", poweredOn = true, level = 4,
            installMode = 2,
            vitalSigns = VitalSigns(true, 0, 0, 12, 92, 0, true),
        ),
        SmartDevice(
            id = "dev-radar-fall-001", type = DeviceType.MMWAVE_FALL, name = "客厅跌倒雷达",
            room = "客厅", poweredOn = true, level = 2,
            installMode = 2,
            fallSigns = FallSigns(
                presence = true,
                moveState = 2,
                motionLevel = 40,
                distanceCm = 180,
                targetX = 120,
                targetY = 80,
                targetH = 160,
                speed = 12,
            ),
        ),
    )

    /**
     * Four built-in scenes with ids "1" to "4".
     */
    fun sampleScenes(): List<Scene> = listOf(
        Scene("1", "回家模式", "开灯 · 开净化 · 空调舒适", "air", "orange", "1", builtIn = true),
        Scene("2", "离家模式", "关闭全部设备", "power", "teal", "2", builtIn = true),
        Scene("3", "睡眠模式", "关灯 · 静音净化 · 空调睡眠", "light", "sky", "3", builtIn = true),
        Scene("4", "观影模式", "灯光调暗 · 关闭无关设备", "movie", "orange", "4", builtIn = true),
    )
}
