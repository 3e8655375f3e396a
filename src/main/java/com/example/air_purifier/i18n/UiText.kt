/*
 * Maps app enums and raw integer codes to Android string and drawable resource ids, and provides
 * helpers that turn those ids into text through a Context or Compose. Callers first pick an id
 * with an extension such as titleRes(), then resolve it with getString or stringResource; the
 * Context-taking helpers do both steps. Integer codes start at 1. Depending on the function, a
 * value out of range is clamped, replaced by a fallback id, or turned into null. Nothing is
 * stored; every function is a lookup plus resource reads.
 */
package com.example.air_purifier.i18n

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.example.air_purifier.R
import com.example.air_purifier.data.AppLanguage
import com.example.air_purifier.data.AuthProvider
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.QualityGrade
import com.example.air_purifier.data.SharePermission
import com.example.air_purifier.data.ShareStatus
import com.example.air_purifier.data.ThemeMode
import com.example.air_purifier.provision.ProvisionMode

/**
 * The when has no else branch, so adding an AuthProvider constant stops compilation until it gets
 * a label here.
 */
fun AuthProvider.labelRes(): Int = when (this) {
    AuthProvider.PHONE -> R.string.auth_phone
    AuthProvider.WECHAT -> R.string.auth_wechat
    AuthProvider.GOOGLE -> R.string.auth_google
}

/**
 * Exhaustive over ThemeMode, so a new theme constant must be mapped here before the code compiles.
 */
fun ThemeMode.labelRes(): Int = when (this) {
    ThemeMode.SYSTEM -> R.string.theme_system
    ThemeMode.LIGHT -> R.string.theme_light
    ThemeMode.DARK -> R.string.theme_dark
}

/** 语言标签：「跟随系统」本地化；其余以自称显示。 */
fun AppLanguage.chipLabel(context: Context): String =
    if (this == AppLanguage.SYSTEM) context.getString(R.string.language_follow_system) else nativeName

/**
 * Each DeviceType constant appears in illustrationRes, titleRes, categoryRes, descriptionRes,
 * metricLabelRes and levelLabelRes, all without else, so a new device type must be added to every
 * one of them.
 */
fun DeviceType.illustrationRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER -> R.drawable.device_air_purifier
    DeviceType.MMWAVE_FALL -> R.drawable.device_mmwave_fall
    DeviceType.MMWAVE_VITAL -> R.drawable.device_mmwave_vital
    DeviceType.MMWAVE_RADAR -> R.drawable.device_mmwave_radar
    DeviceType.HUMIDIFIER -> R.drawable.device_humidifier
    DeviceType.AIR_CONDITIONER -> R.drawable.device_ac
    DeviceType.SMART_LIGHT -> R.drawable.device_light
    DeviceType.ROBOT_VACUUM -> R.drawable.device_vacuum
    DeviceType.SMART_PLUG -> R.drawable.device_plug
}

fun DeviceType.titleRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER -> R.string.device_air_purifier
    DeviceType.MMWAVE_FALL -> R.string.device_mmwave_fall
    DeviceType.MMWAVE_VITAL -> R.string.device_mmwave_vital
    DeviceType.MMWAVE_RADAR -> R.string.device_mmwave_radar
    DeviceType.HUMIDIFIER -> R.string.device_humidifier
    DeviceType.AIR_CONDITIONER -> R.string.device_ac
    DeviceType.SMART_LIGHT -> R.string.device_light
    DeviceType.ROBOT_VACUUM -> R.string.device_vacuum
    DeviceType.SMART_PLUG -> R.string.device_plug
}

/**
 * Nine device types fall into five category labels; for example HUMIDIFIER and AIR_CONDITIONER
 * share cat_env with AIR_PURIFIER.
 */
fun DeviceType.categoryRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER, DeviceType.HUMIDIFIER, DeviceType.AIR_CONDITIONER -> R.string.cat_env
    DeviceType.MMWAVE_FALL, DeviceType.MMWAVE_VITAL, DeviceType.MMWAVE_RADAR -> R.string.cat_health
    DeviceType.SMART_LIGHT -> R.string.cat_light
    DeviceType.ROBOT_VACUUM -> R.string.cat_clean
    DeviceType.SMART_PLUG -> R.string.cat_elec
}

fun DeviceType.descriptionRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER -> R.string.device_air_purifier_desc
    DeviceType.MMWAVE_FALL -> R.string.device_mmwave_fall_desc
    DeviceType.MMWAVE_VITAL -> R.string.device_mmwave_vital_desc
    DeviceType.MMWAVE_RADAR -> R.string.device_mmwave_radar_desc
    DeviceType.HUMIDIFIER -> R.string.device_humidifier_desc
    DeviceType.AIR_CONDITIONER -> R.string.device_ac_desc
    DeviceType.SMART_LIGHT -> R.string.device_light_desc
    DeviceType.ROBOT_VACUUM -> R.string.device_vacuum_desc
    DeviceType.SMART_PLUG -> R.string.device_plug_desc
}

/**
 * The headline metric name per device, for example PM2.5 for AIR_PURIFIER and power for
 * SMART_PLUG.
 */
fun DeviceType.metricLabelRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER -> R.string.metric_pm25
    DeviceType.MMWAVE_FALL -> R.string.metric_fall
    DeviceType.MMWAVE_VITAL -> R.string.metric_heart
    DeviceType.MMWAVE_RADAR -> R.string.metric_radar
    DeviceType.HUMIDIFIER -> R.string.metric_humidity
    DeviceType.AIR_CONDITIONER -> R.string.metric_temp
    DeviceType.SMART_LIGHT -> R.string.metric_brightness
    DeviceType.ROBOT_VACUUM -> R.string.metric_clean
    DeviceType.SMART_PLUG -> R.string.metric_power
}

/**
 * Gives the name of the level setting for a device; levelOptionRes further down gives the label
 * for each individual level value.
 */
fun DeviceType.levelLabelRes(): Int = when (this) {
    DeviceType.AIR_PURIFIER -> R.string.level_ai_fan
    DeviceType.MMWAVE_FALL -> R.string.level_radar_range
    DeviceType.MMWAVE_VITAL -> R.string.level_radar_monitor_range
    DeviceType.MMWAVE_RADAR -> R.string.level_radar_mode
    DeviceType.HUMIDIFIER -> R.string.level_mist
    DeviceType.AIR_CONDITIONER -> R.string.level_mode
    DeviceType.SMART_LIGHT -> R.string.level_color_temp
    DeviceType.ROBOT_VACUUM -> R.string.level_suction
    DeviceType.SMART_PLUG -> R.string.level_timer
}

/**
 * Exhaustive over QualityGrade, so each grade has exactly one label.
 */
fun QualityGrade.labelRes(): Int = when (this) {
    QualityGrade.EXCELLENT -> R.string.grade_excellent
    QualityGrade.GOOD -> R.string.grade_good
    QualityGrade.MODERATE -> R.string.grade_moderate
    QualityGrade.POOR -> R.string.grade_poor
}

/**
 * Pairs with descriptionRes below; both list the same four provisioning modes.
 */
fun ProvisionMode.titleRes(): Int = when (this) {
    ProvisionMode.ONLINE -> R.string.provision_online
    ProvisionMode.USB -> R.string.provision_usb
    ProvisionMode.SOFT_AP -> R.string.provision_ap
    ProvisionMode.SMART_CONFIG -> R.string.provision_smart
}

fun ProvisionMode.descriptionRes(): Int = when (this) {
    ProvisionMode.ONLINE -> R.string.provision_online_desc
    ProvisionMode.USB -> R.string.provision_usb_desc
    ProvisionMode.SOFT_AP -> R.string.provision_ap_desc
    ProvisionMode.SMART_CONFIG -> R.string.provision_smart_desc
}

/** 预设房间名 → 资源 id；自定义房间名返回 null（原样显示）。 */
fun roomLabelRes(room: String): Int? = when (room) {
    "客厅" -> R.string.room_living
    "卧室" -> R.string.room_bedroom
    "书房" -> R.string.room_study
    "厨房" -> R.string.room_kitchen
    "阳台" -> R.string.room_balcony
    else -> null
}

/**
 * Reads the Context from the current composition and delegates to the Context overload, so preset
 * rooms follow the composition's locale.
 */
@Composable
fun roomLabel(room: String): String = roomLabel(LocalContext.current, room)

/** 睡眠分期 1=清醒 / 2=浅睡 / 3=深睡，其它为未知 → 本地化文案 */
fun sleepStageLabelRes(stage: Int): Int = when (stage) {
    // 0 yields the same result as the else branch; any stage outside 1..3, such as 0, 4 or -1,
    // shows as unknown.
    0 -> R.string.sleep_unknown
    1 -> R.string.sleep_awake
    2 -> R.string.sleep_light
    3 -> R.string.sleep_deep
    else -> R.string.sleep_unknown
}

/**
 * presence is checked first, so presence=false with stage=3 gives sleep_none rather than deep
 * sleep.
 */
fun sleepLabel(context: Context, presence: Boolean, stage: Int): String =
    if (!presence) context.getString(R.string.sleep_none)
    else context.getString(sleepStageLabelRes(stage))

/**
 * Only the five preset names are translated; any other room name, for example a user-typed one, is
 * returned unchanged.
 */
fun roomLabel(context: Context, room: String): String = roomLabelRes(room)?.let { context.getString(it) } ?: room

/** 1=周一…7=周日 */
fun weekdayRes(day: Int): Int = when (day) {
    // Every value other than 1..6, including 0 and 8, falls to weekday_7.
    1 -> R.string.weekday_1
    2 -> R.string.weekday_2
    3 -> R.string.weekday_3
    4 -> R.string.weekday_4
    5 -> R.string.weekday_5
    6 -> R.string.weekday_6
    else -> R.string.weekday_7
}

/** 净化器模式 1=自动 / 2=静音 / 3=标准 / 4=强劲 */
fun purifierModeRes(mode: Int): Int =
    listOf(R.string.mode_auto, R.string.mode_mute, R.string.mode_normal, R.string.mode_strong)
        .getOrElse((mode - 1).coerceIn(0, 3)) { R.string.mode_auto }

/** 毫米波等级 1=近 / 2=标准 / 3=远 / 4=睡眠 */
fun radarModeRes(level: Int): Int =
    listOf(R.string.radar_near, R.string.radar_standard, R.string.radar_far, R.string.radar_sleep)
        .getOrElse((level - 1).coerceIn(0, 3)) { R.string.radar_standard }

/** 毫米波产品安装方式图（天花板 / 侧向 /（跌倒）马桶）；其它品类返回 null */
fun DeviceType.installModeImageRes(mode: Int): Int? = when (this) {
    // The fall sensor has three install images (ceiling, side, toilet) and the vital sensor has
    // two, so mode 3 on MMWAVE_VITAL gives null; MMWAVE_RADAR and every other type also give null.
    DeviceType.MMWAVE_FALL -> when (mode) {
        1 -> R.drawable.install_fall_ceiling
        2 -> R.drawable.install_fall_side
        3 -> R.drawable.install_fall_toilet
        else -> null
    }
    DeviceType.MMWAVE_VITAL -> when (mode) {
        1 -> R.drawable.install_vital_ceiling
        2 -> R.drawable.install_vital_bedside
        else -> null
    }
    else -> null
}

/** 毫米波雷达安装方式 → 效果简要说明 */
fun DeviceType.installModeHintRes(mode: Int): Int? = when (this) {
    // Uses the same mode sets as installModeImageRes, so a mode that has an image also has a hint.
    DeviceType.MMWAVE_FALL -> when (mode) {
        1 -> R.string.install_hint_fall_ceiling
        2 -> R.string.install_hint_fall_side
        3 -> R.string.install_hint_fall_toilet
        else -> null
    }
    DeviceType.MMWAVE_VITAL -> when (mode) {
        1 -> R.string.install_hint_vital_ceiling
        2 -> R.string.install_hint_vital_bedside
        else -> null
    }
    else -> null
}

/**
 * 毫米波逐档图：按「安装方式(1=天花板/2=侧向|床头/3=马桶) × 档(1=近…)」返回插图。
 * 非法安装方式回退到品类默认安装方式；无逐档图 → null。
 */
fun DeviceType.levelImageRes(level: Int, installMode: Int = defaultInstallMode()): Int? {
    // An install mode rejected by isLegalInstallMode is replaced by defaultInstallMode() before
    // the lookup, so the image follows the fallback mode, not the requested one.
    val mode = if (isLegalInstallMode(installMode)) installMode else defaultInstallMode()
    return when (this) {
        DeviceType.MMWAVE_FALL -> when (mode) {
            // On the fall sensor, every install mode covers only levels 1..3; level 4 or 0 yields
            // null.
            1 -> when (level) {                      // 天花板
                1 -> R.drawable.level_fall_near; 2 -> R.drawable.level_fall_std; 3 -> R.drawable.level_fall_far; else -> null
            }
            2 -> when (level) {                      // 侧向
                1 -> R.drawable.level_fall_side_near; 2 -> R.drawable.level_fall_side_std; 3 -> R.drawable.level_fall_side_far; else -> null
            }
            3 -> when (level) {                      // 马桶（档 4 无）
                1 -> R.drawable.level_fall_toilet_near; 2 -> R.drawable.level_fall_toilet_std; 3 -> R.drawable.level_fall_toilet_far; else -> null
            }
            else -> null
        }
        DeviceType.MMWAVE_VITAL -> when (mode) {
            // The vital sensor's ceiling mount adds level 4 (sleep), drawn with
            // level_vital_ceiling_sleep.
            1 -> when (level) {                      // 天花板（4=睡眠）
                1 -> R.drawable.level_vital_near; 2 -> R.drawable.level_vital_std; 3 -> R.drawable.level_vital_far
                4 -> R.drawable.level_vital_ceiling_sleep; else -> null
            }
            // On the bedside mount, level 4 uses level_vital_sleep instead of the ceiling variant.
            2 -> when (level) {                      // 床头（4=睡眠）
                1 -> R.drawable.level_vital_bedside_near; 2 -> R.drawable.level_vital_bedside_std; 3 -> R.drawable.level_vital_bedside_far
                4 -> R.drawable.level_vital_sleep; else -> null
            }
            else -> null
        }
        else -> null
    }
}

/** 毫米波逐档提示文案；其它品类返回 null */
fun DeviceType.levelHintRes(level: Int): Int? = when (this) {
    // The hint depends only on device and level, not on install mode, so every mount shows the
    // same text for a level.
    DeviceType.MMWAVE_FALL -> when (level) {
        1 -> R.string.level_hint_fall_near; 2 -> R.string.level_hint_fall_std; 3 -> R.string.level_hint_fall_far; else -> null
    }
    DeviceType.MMWAVE_VITAL -> when (level) {
        1 -> R.string.level_hint_vital_near; 2 -> R.string.level_hint_vital_std; 3 -> R.string.level_hint_vital_far
        4 -> R.string.level_hint_vital_sleep; else -> null
    }
    else -> null
}

/**
 * 安装方式位(1..) → 选项文案资源。
 * 生命体征雷达为天花板/床头，其它为天花板/侧向/马桶。
 */
fun DeviceType.installModeOptionRes(mode: Int): Int {
    // Clamping makes mode 0 map to index 0 (ceiling) and mode 5 map to index 2, so the list index
    // below can never go out of bounds.
    val index = (mode - 1).coerceIn(0, 2)
    return when (this) {
        // The vital list has two entries, so the index is clamped again to 0..1; mode 3 or higher
        // shows bedside.
        DeviceType.MMWAVE_VITAL ->
            listOf(R.string.install_ceiling, R.string.install_bedside)
                .getOrElse(index.coerceIn(0, 1)) { R.string.install_bedside }
        else ->
            listOf(R.string.install_ceiling, R.string.install_side, R.string.install_toilet)[index]
    }
}

/** 档 1..4 → 档位标签 */
fun DeviceType.levelOptionRes(level: Int): Int {
    // n is used only by the air-conditioner and light lists, for example level 0 gives ac_cool and
    // level 9 gives ac_fan; the purifier and radar branches pass the raw level, which those
    // functions clamp themselves.
    val n = (level - 1).coerceIn(0, 3)
    return when (this) {
        DeviceType.AIR_PURIFIER -> purifierModeRes(level)
        DeviceType.MMWAVE_FALL, DeviceType.MMWAVE_VITAL, DeviceType.MMWAVE_RADAR -> radarModeRes(level)
        DeviceType.AIR_CONDITIONER -> listOf(R.string.ac_cool, R.string.ac_heat, R.string.ac_dry, R.string.ac_fan)[n]
        // Humidifier and vacuum return the same level_n id for every level, so the level number is
        // not part of the result.
        DeviceType.HUMIDIFIER -> R.string.level_n
        DeviceType.ROBOT_VACUUM -> R.string.level_n
        DeviceType.SMART_LIGHT -> listOf(R.string.light_warm, R.string.light_nature, R.string.light_cool, R.string.light_color)[n]
        else -> R.string.level_n
    }
}

/** 移动状态 1=静止 2=移动，其它=无人 */
fun moveStateLabelRes(state: Int): Int = when (state) {
    // Any value other than 1 or 2, including 0 and negatives, reads as nobody present.
    1 -> R.string.move_still
    2 -> R.string.move_active
    else -> R.string.move_none
}

/** 遥测指标 → 图表标题 */
fun telemetryMetricTitleRes(metric: String): Int = when (metric) {
    "heartRate" -> R.string.heart_rate
    "breathRate" -> R.string.breath
    "distance" -> R.string.distance
    "motion" -> R.string.motion
    "presence" -> R.string.presence_detected
    "moveState" -> R.string.telemetry_move_state
    "sleepStage" -> R.string.telemetry_sleep_stage
    "targetX" -> R.string.telemetry_target_x
    "targetY" -> R.string.telemetry_target_y
    "targetH" -> R.string.telemetry_target_h
    "speed" -> R.string.telemetry_speed
    "fall" -> R.string.radar_fall_detected
    "dwell" -> R.string.radar_dwell
    "fallX" -> R.string.telemetry_fall_x
    "fallY" -> R.string.telemetry_fall_y
    "pm25" -> R.string.metric_pm25
    "hcho" -> R.string.formaldehyde
    "tvoc" -> R.string.tvoc
    "co2" -> R.string.co2
    "temperature" -> R.string.temperature
    "humidity" -> R.string.humidity
    "inBed" -> R.string.radar_in_bed
    else -> R.string.telemetry_history // 兜底（未知指标）
}

/** 体动值 → 标签；无人时显示无人 */
fun motionLabelRes(presence: Boolean, motionLevel: Int): Int = when {
    // Presence is checked first. The thresholds are inclusive upper bounds: 10 gives quiet, 11 and
    // 40 give slight, 41 and 70 give active, 71 gives strong, and negative values count as quiet.
    !presence -> R.string.sleep_none
    motionLevel <= 10 -> R.string.motion_quiet
    motionLevel <= 40 -> R.string.motion_slight
    motionLevel <= 70 -> R.string.motion_active
    else -> R.string.motion_strong
}

/** 星期展示：每天 / 工作日 / 周末，否则按序逐天以空格连接 */
fun DeviceAlarm.daysText(context: Context): String {
    // Only the count is checked here, so any seven entries give the "every day" label.
    if (days.size == 7) return context.getString(R.string.every_day)
    // The weekday and weekend labels need exactly those days; for example {1,2,3,4,5,6} falls
    // through to the per-day list.
    if (days == setOf(1, 2, 3, 4, 5)) return context.getString(R.string.weekdays)
    if (days == setOf(6, 7)) return context.getString(R.string.weekend)
    // Days are sorted so Monday comes first; each day name is inserted as the argument of the
    // week_prefix format, and the results are joined with spaces.
    return days.sorted().joinToString(" ") { context.getString(R.string.week_prefix, context.getString(weekdayRes(it))) }
}

fun DeviceAlarm.featureSummary(
    context: Context,
    type: DeviceType = DeviceType.AIR_PURIFIER,
): String {
    // Parts are added in a fixed order: sound state, sound name, purifier state, then night light
    // or lamp.
    val parts = mutableListOf<String>()
    parts += context.getString(if (soundEnabled) R.string.sound_on else R.string.sound_off)
    // The sound name appears only when sound is on and the name is not blank.
    if (soundEnabled && soundName.isNotBlank()) parts += soundName
    // The purifier part is left out entirely for other device types; callers that omit type get
    // it, because the default is AIR_PURIFIER.
    if (type == DeviceType.AIR_PURIFIER) {
        parts += if (purifierEnabled) context.getString(purifierModeRes(purifierMode))
        else context.getString(R.string.purifier_off)
    }
    // SMART_LIGHT uses lamp wording and every other type uses night-light wording; brightness is
    // passed as the format argument, for example 60 with lamp_on_pct.
    parts += if (nightLightEnabled) {
        context.getString(
            if (type == DeviceType.SMART_LIGHT) R.string.lamp_on_pct else R.string.night_on_pct,
            nightLightBrightness,
        )
    } else {
        context.getString(if (type == DeviceType.SMART_LIGHT) R.string.lamp_off else R.string.night_off)
    }
    // For example: sound on named "Rain", purifier disabled, night light off on a purifier gives
    // four parts joined as "sound on · Rain · purifier off · night off" in the chosen language.
    return parts.joinToString(" · ")
}

/** 分享权限 → 标签 */
fun SharePermission.labelRes(): Int = when (this) {
    // Exhaustive over SharePermission, so a new permission must be given a label here.
    SharePermission.CONTROL -> R.string.share_perm_control
    SharePermission.VIEW -> R.string.share_perm_view
}

/** 分享状态 → 标签 */
fun ShareStatus.labelRes(): Int = when (this) {
    // Exhaustive over ShareStatus, so every status shown in the share list has a label.
    ShareStatus.PENDING -> R.string.share_status_pending
    ShareStatus.ACCEPTED -> R.string.share_status_accepted
    ShareStatus.REJECTED -> R.string.share_status_rejected
    ShareStatus.REVOKED -> R.string.share_status_revoked
}

/**
 * Lets callers turn an id from the mappers above into text inside a composition, without importing
 * stringResource themselves.
 */
@Composable
fun stringRes(id: Int): String = stringResource(id)

/**
 * Combines titleRes with stringResource, so the title is read from the composition's current
 * resources.
 */
@Composable
fun deviceTitle(type: DeviceType): String = stringResource(type.titleRes())
