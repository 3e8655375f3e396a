/*
 * Two ways a device can be shared, each with a display label.
 */
package com.example.air_purifier.data

/** 分享权限类型 */
enum class SharePermission(val label: String) {
    CONTROL("可控制"),
    VIEW("仅查看")
}
