/*
 * Binds one device type to a selection callback, which gives a click handler that takes no
 * arguments.
 */
package com.example.air_purifier.ui.add

import com.example.air_purifier.data.DeviceType

/**
 * "选择产品类型"lambda 的具名类：以绑定的 `type` 调用 `onSelect`。
 */
internal class SelectTypeAction(
    private val onSelect: (DeviceType) -> Unit,
    private val type: DeviceType,
) : () -> Unit {
    override fun invoke() {
        onSelect(type)
    }
}
