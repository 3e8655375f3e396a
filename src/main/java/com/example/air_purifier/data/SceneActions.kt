/*
 * Turns a scene into per-device steps and summarizes steps as text. Custom steps are filtered to
 * devices that still exist. Otherwise a template id, or the scene's own id as a fallback, picks a
 * fixed plan.
 */
package com.example.air_purifier.data

/** 预设场景 id 及各场景的设备动作编排 */
object SceneActions {
    const val HOME = "1"
    const val AWAY = "2"
    const val SLEEP = "3"
    const val MOVIE = "4"

    /** 按场景编排各设备动作（自定义步骤只保留仍存在的设备） */
    fun plan(scene: Scene, devices: List<SmartDevice>): List<SceneStep> =
        if (scene.steps.isNotEmpty()) {
            // Steps whose device no longer exists are dropped, and the rest keep their order.
            val known = devices.map { it.id }.toSet()
            scene.steps.filter { it.deviceId in known }
        } else {
            // A built-in scene with no templateId still matches when its id equals a constant; for
            // example, id "3" gets the SLEEP plan.
            plan(scene.templateId ?: scene.id, devices)
        }

    /**
     * Unknown ids give an empty list, and device types a scene does not list are skipped by
     * mapNotNull.
     */
    fun plan(sceneId: String, devices: List<SmartDevice>): List<SceneStep> = when (sceneId) {
        HOME -> devices.mapNotNull {
            when (it.type) {
                DeviceType.AIR_PURIFIER -> SceneStep(it.id, true, 3)
                DeviceType.SMART_LIGHT -> SceneStep(it.id, true)
                DeviceType.AIR_CONDITIONER -> SceneStep(it.id, true, 3)
                else -> null
            }
        }
        AWAY -> devices.map {
            // 离家：所有设备都关闭
            SceneStep(it.id, false)
        }
        SLEEP -> devices.mapNotNull {
            when (it.type) {
                DeviceType.AIR_PURIFIER -> SceneStep(it.id, true, 2)
                DeviceType.SMART_LIGHT -> SceneStep(it.id, false)
                DeviceType.AIR_CONDITIONER -> SceneStep(it.id, true, 2)
                else -> null
            }
        }
        MOVIE -> devices.mapNotNull {
            when (it.type) {
                DeviceType.SMART_LIGHT -> SceneStep(it.id, true, 1)
                DeviceType.ROBOT_VACUUM, DeviceType.HUMIDIFIER,
                DeviceType.SMART_PLUG -> SceneStep(it.id, false)
                else -> null
            }
        }
        else -> emptyList()
    }

    /** 场景「将执行」动作的摘要，最多列出三项。 */
    fun subtitleOf(steps: List<SceneStep>, devices: List<SmartDevice>): String {
        if (steps.isEmpty()) return ""
        val labels = steps.map { step ->
            val name = devices.find { it.id == step.deviceId }?.name ?: "设备"
            // Check order matters: an off step reads as off even if it has a level, and a level
            // outranks a plain on.
            when {
                step.power == false -> "${name}关"
                step.level != null -> "$name${step.level}档"
                step.power == true -> "${name}开"
                else -> name
            }
        }
        // With four steps, the first three are joined by dots and followed by an ellipsis.
        return if (labels.size <= 3) {
            labels.joinToString(" · ")
        } else {
            labels.take(3).joinToString(" · ") + " …"
        }
    }
}
