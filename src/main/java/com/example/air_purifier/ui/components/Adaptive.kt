package com.example.air_purifier.ui.components

import androidx.compose.ui.unit.dp

/**
 * 自适应布局的宽度"标度"：宽度阈值集中在此处，不散落在各处。
 */
object Adaptive {
    /** 内容区最大宽（dp）。超过此宽度时内容区水平居中。 */
    val contentMaxWidth = 840.dp

    /** 设备卡列宽下限。 */
    val deviceCardMinWidth = 152.dp

    /** 场景卡列宽下限。 */
    val sceneCardMinWidth = 300.dp

    /** 设备卡 illustration box 的宽高比（4:3）。 */
    const val DeviceCardAspect = 4f / 3f
}
