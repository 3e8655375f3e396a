package com.example.air_purifier.data

/**
 * 跌倒雷达上报的状态。
 */
data class FallSigns(
    val presence: Boolean = false,    // 是否有人
    val moveState: Int = 0,           // 移动状态
    val motionLevel: Int = 0,         // 移动参数
    val distanceCm: Int = 0,          // 距离(cm)
    val targetX: Int = 0,             // 目标 x
    val targetY: Int = 0,             // 目标 y
    val targetH: Int = 0,             // 目标身高
    val speed: Int = 0,               // 速度
    val fall: Boolean = false,        // 跌倒标志
    val fallX: Int = 0,               // 跌倒坐标 x
    val fallY: Int = 0,               // 跌倒坐标 y
    val dwell: Boolean = false,       // 人员驻留
) {
    /** 运动表现中文短标，由 motionLevel 分档；无人填“—”。 */
    fun motionLabel(): String = when {
        // Absence overrides motionLevel, so a leftover level still shows the dash. Bounds are
        // inclusive: 10 gives 安静, 11 gives 轻微, and 71 or more gives 明显.
        !presence -> "—"
        motionLevel <= 10 -> "安静"
        motionLevel <= 40 -> "轻微"
        motionLevel <= 70 -> "活动"
        else -> "明显"
    }
}
