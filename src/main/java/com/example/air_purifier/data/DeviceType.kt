/*
 * Defines each device kind with its display name, category, icon, accent colour and description,
 * and derives radar rules from the constant itself. The radar flags group the radar constants, and
 * the legacy radar is the only type that cannot be added. The sensitivity and install-mode limits
 * feed isLegalLevel, isLegalInstallMode and coerceInstallMode, which callers use to check or clamp
 * a stored value for the type.
 */
package com.example.air_purifier.data

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AcUnit
import androidx.compose.material.icons.outlined.Air
import androidx.compose.material.icons.outlined.CleaningServices
import androidx.compose.material.icons.outlined.HealthAndSafety
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Power
import androidx.compose.material.icons.outlined.Sensors
import androidx.compose.material.icons.outlined.WaterDrop
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.BrandSky
import com.example.air_purifier.ui.theme.BrandTeal

/**
 * 设备类型。显示名 / 分类 / 图标 / 主题色 / 描述 均在此集中定义。
 */
enum class DeviceType(
    val displayName: String,
    val category: String,
    val icon: ImageVector,
    val accent: Color,
    val description: String,
) {
    AIR_PURIFIER(
        displayName = "AI空气净化器",
        category = "环境电器",
        icon = Icons.Outlined.Air,
        accent = BrandTeal,
        description = "AI 监测空气质量，智能净化",
    ),
    /**
     * Fall radar: sensitivity levels 1..3 and install modes 1..3.
     */
    MMWAVE_FALL(
        displayName = "跌倒毫米波雷达",
        category = "健康监测",
        icon = Icons.Outlined.HealthAndSafety,
        accent = BrandOrange,
        description = "有人、跌倒、驻留与轨迹监测",
    ),
    /**
     * Vital-signs radar: sensitivity levels 1..4 and install modes 1..2.
     */
    MMWAVE_VITAL(
        displayName = "生命体征雷达",
        category = "健康监测",
        icon = Icons.Outlined.MonitorHeart,
        accent = BrandSky,
        description = "非接触监测心率、呼吸与在床状态",
    ),
    /** Legacy radar type from old firmware; it can no longer be added. */
    MMWAVE_RADAR(
        displayName = "毫米波雷达",
        category = "健康监测",
        icon = Icons.Outlined.Sensors,
        accent = BrandSky,
        description = "旧固件雷达，请升级为跌倒或体征型号",
    ),

    /**
     * The types from here on are not radars, so they have no install mode (the maximum is 0) and
     * allow four sensitivity levels.
     */
    HUMIDIFIER(
        displayName = "加湿器",
        category = "环境电器",
        icon = Icons.Outlined.WaterDrop,
        accent = BrandSky,
        description = "恒温恒湿，呵护呼吸",
    ),
    AIR_CONDITIONER(
        displayName = "空调",
        category = "环境电器",
        icon = Icons.Outlined.AcUnit,
        accent = BrandSky,
        description = "制冷制热，远程控温",
    ),
    SMART_LIGHT(
        displayName = "智能灯",
        category = "照明",
        icon = Icons.Outlined.Lightbulb,
        accent = BrandOrange,
        description = "调光调色，场景联动",
    ),
    ROBOT_VACUUM(
        displayName = "扫地机器人",
        category = "清洁",
        icon = Icons.Outlined.CleaningServices,
        accent = BrandTeal,
        description = "自动清扫，规划路径",
    ),
    SMART_PLUG(
        displayName = "智能插座",
        category = "电工",
        icon = Icons.Outlined.Power,
        accent = BrandOrange,
        description = "远程开关，用电统计",
    );

    /**
     * This includes the legacy radar, but isFallRadar and isVitalRadar do not, so a legacy radar
     * matches neither of them.
     */
    val isRadar: Boolean get() = this == MMWAVE_FALL || this == MMWAVE_VITAL || this == MMWAVE_RADAR
    val isFallRadar: Boolean get() = this == MMWAVE_FALL
    val isVitalRadar: Boolean get() = this == MMWAVE_VITAL
    /** The legacy radar type cannot be added. */
    val isAddable: Boolean get() = this != MMWAVE_RADAR

    /** 灵敏度档位上限：跌倒雷达 3 档，其余 4 档。 */
    fun maxLevel(): Int =
        when (this) {
            MMWAVE_FALL -> 3
            MMWAVE_VITAL -> 4
            else -> 4
        }

    /** 雷达安装模式档位上限：跌倒 3 档，体征 2 档。非雷达为 0。 */
    fun maxInstallMode(): Int =
        when (this) {
            MMWAVE_FALL -> 3
            MMWAVE_VITAL -> 2
            else -> 0
        }

    /** 默认安装模式：有安装模式的雷达默认 2；其余返回 0。 */
    fun defaultInstallMode(): Int =
        if (maxInstallMode() > 0) 2 else 0

    /**
     * A mode is legal only if the type has install modes and the mode is in 1..max. For example,
     * MMWAVE_VITAL accepts 1 and 2 but rejects 3, and every non-radar type rejects every mode.
     */
    fun isLegalInstallMode(mode: Int): Boolean = maxInstallMode() > 0 && mode in 1..maxInstallMode()

    /**
     * The range starts at 1, so 0 and negative values are rejected. MMWAVE_FALL accepts 1..3, and
     * every other type, including the legacy radar, accepts 1..4.
     */
    fun isLegalLevel(level: Int): Boolean = level in 1..maxLevel()

    /**
     * A type without install modes gives 0, a legal mode is kept, and any other value falls back
     * to the default. For example, MMWAVE_FALL with 5 gives 2.
     */
    fun coerceInstallMode(mode: Int): Int =
        when {
            maxInstallMode() <= 0 -> 0
            isLegalInstallMode(mode) -> mode
            else -> defaultInstallMode()
        }
}
