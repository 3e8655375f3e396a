package com.example.air_purifier.net

/** 设备列表项 */
data class AuraDeviceSummary(
    val deviceId: String,
    val displayName: String,
    val model: String,
    val connectivity: String,
    val role: String = "owner",
    val permission: String? = null,
    val lastSeenAt: String? = null,
    val stateUpdatedAt: String? = null,
    val room: String? = null,
    val favorite: Boolean? = null,
    val productType: String? = null,
)
