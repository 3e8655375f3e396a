/*
 * Records a device shared from an owner to a member. Unless given, each record gets a random id,
 * the current time, control permission and pending status.
 */
package com.example.air_purifier.data

import java.util.UUID

data class DeviceShare(
    val id: String = UUID.randomUUID().toString(),
    val deviceId: String,
    val deviceName: String,
    val ownerPhone: String,
    val ownerName: String,
    val memberPhone: String,
    val memberName: String,
    val permission: SharePermission = SharePermission.CONTROL,
    val status: ShareStatus = ShareStatus.PENDING,
    val createdAt: Long = System.currentTimeMillis()
)
