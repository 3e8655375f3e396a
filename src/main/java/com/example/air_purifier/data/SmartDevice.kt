/*
 * Holds an immutable snapshot of one device's state and settings, with derived views for alarms
 * and for what the current user may do with the device.
 */
package com.example.air_purifier.data

import com.example.air_purifier.mqtt.DeviceIds
import java.util.UUID

/**
 * The defaults give a fresh random id, an online but powered-off device at level 1 with volume 50,
 * and role "owner", so a device built without a role counts as fully manageable.
 */
data class SmartDevice(
    val id: String = UUID.randomUUID().toString(),
    val type: DeviceType,
    val name: String,
    val room: String,
    val online: Boolean = true,
    val poweredOn: Boolean = false,
    val level: Int = 1,
    val installMode: Int = 0,
    val metricValue: Int = 0,
    val favorite: Boolean = false,
    val airSensors: AirSensors = AirSensors(),
    val vitalSigns: VitalSigns = VitalSigns(),
    val fallSigns: FallSigns = FallSigns(),
    val alarms: List<DeviceAlarm> = emptyList(),
    val alarmSounds: List<AlarmSound> = emptyList(),
    val nightLightOn: Boolean = false,
    val nightLightBrightness: Int = NightLightControl.DEFAULT_BRIGHTNESS,
    val deviceBssid: String = "",
    val deviceIp: String = "",
    val radarLinkMode: RadarLinkMode = RadarLinkMode.MQTT,
    val radarUsbKey: String = "",
    val radarUsbLabel: String = "",
    val audioVolume: Int = 50,
    val audioMuted: Boolean = false,
    val wakeWord: String = "",
    val wakeWordOptions: List<String> = emptyList(),
    val connectivity: String = "online",
    val lastSeenAt: String? = null,
    val stateUpdatedAt: String? = null,
    val model: String = "",
    val auraControls: List<AuraControl> = emptyList(),
    val role: String = "owner",
    val sharePermission: SharePermission? = null
) {
    /**
     * Recomputed on every read and drops disabled alarms; enabled alarms at 7:30 and 6:45 come out
     * as 6:45, then 7:30.
     */
    val enabledAlarms: List<DeviceAlarm> get() = alarms.filter { it.enabled }.sortedWith(compareBy({ it.hour }, { it.minute }))
    val isAuraCloudDevice: Boolean get() = DeviceIds.isBindId(id)
    /**
     * A blank role is treated like "owner", and the match ignores case.
     */
    fun canManageDevice(): Boolean =
        role.isBlank() || role.equals("owner", ignoreCase = true)
    /**
     * Because && binds tighter than ||, managers always pass, while "shared" users pass unless
     * their permission is VIEW, which includes a null permission.
     */
    fun canControlDevice(): Boolean =
        canManageDevice() || role.equals("shared", ignoreCase = true) && sharePermission != SharePermission.VIEW
    /**
     * Returns an empty list whatever the device state.
     */
    fun frozenControls(): List<AuraControl> = emptyList()
}
