/*
 * Models a scene as plain data with a random UUID id by default, either custom steps or a template
 * reference, and string keys for its look.
 */
package com.example.air_purifier.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.UUID

/**
 * 场景：一句话触发多个设备动作。
 * [steps] 非空代表用户自定义场景（记录每台设备开关/档位）；
 * 为空则按 [templateId] 套用内置模板编排。图标/颜色由 [iconKey]/[accentKey] 描述。
 */
data class Scene(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val subtitle: String = "",
    val iconKey: String = SceneLooks.AIR,
    val accentKey: String = SceneLooks.ORANGE,
    val templateId: String? = null,
    val steps: List<SceneStep> = emptyList(),
    val builtIn: Boolean = false
) {
    /**
     * These are computed getters rather than stored fields, so a copy with a new key shows the new
     * icon or color at once.
     */
    val icon: ImageVector get() = SceneLooks.icon(iconKey)
    val accent: Color get() = SceneLooks.accent(accentKey)
}
