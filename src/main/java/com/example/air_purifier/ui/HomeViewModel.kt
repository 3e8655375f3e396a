/*
 * Exposes device, scene and USB radar state to the UI and passes user actions on to the device
 * repository. The state flows come from the shared application objects when the Application is an
 * AirPurifierApp; otherwise they come from a fresh DeviceRepository or from fixed default flows.
 * addDevice is the one method with real logic. It either binds on the server and then stores the
 * device locally, refuses with a string-resource message, or stores the device locally only. Other
 * methods pair repository updates with session sync or radar USB calls.
 */
package com.example.air_purifier.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceNames
import com.example.air_purifier.data.DeviceRepository
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.RadarLinkMode
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.data.UsbPortInfo
import com.example.air_purifier.mqtt.DeviceIds
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraBindPayload
import com.example.air_purifier.net.AuraProblem
import com.example.air_purifier.provision.DeviceBindIdParser
import com.example.air_purifier.usb.RadarUsbUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * `as?` yields null instead of throwing, so every later use of app goes through `?.` and falls
     * back when the Application is another type.
     */
    private val app: AirPurifierApp? = application as? AirPurifierApp
    /**
     * Without the app, a new repository is built here and is not shared with any app-level
     * component.
     */
    private val repository: DeviceRepository = app?.devices ?: DeviceRepository(application)

    val devices: StateFlow<List<SmartDevice>> = repository.devices
    val scenes: StateFlow<List<Scene>> = repository.scenes
    /**
     * The fallback flow holds default UI state and nothing in this class ever updates it.
     */
    val radarUsbUi: StateFlow<RadarUsbUiState> = app?.radarUsb?.ui ?: MutableStateFlow(RadarUsbUiState())

    /**
     * Both this flow and releaseNeedReauth read from app.devices rather than repository. Without
     * the app they are constant null flows.
     */
    val commandNotice: StateFlow<String?> = app?.devices?.commandNotice ?: MutableStateFlow(null)
    val commandError: StateFlow<String?> = repository.commandError
    val releaseNeedReauth: StateFlow<String?> = app?.devices?.releaseNeedReauth
        ?: MutableStateFlow(null)

    fun addDevice(
        type: DeviceType,
        name: String,
        room: String,
        deviceBssid: String = "",
        deviceIp: String = "",
        online: Boolean = true,
        radarLinkMode: RadarLinkMode = RadarLinkMode.MQTT,
        radarUsbKey: String = "",
        radarUsbLabel: String = "",
        onResult: (String?) -> Unit = {},
    ) {
        // The raw input is tried first, then its normalized form. mac stays null when neither
        // parses, for example when deviceBssid is blank.
        val mac = DeviceIds.parseBindId(deviceBssid)
            ?: DeviceIds.parseBindId(DeviceBindIdParser.normalize(deviceBssid))
        // A blank name is replaced by a default built from room and type. The result is then made
        // unique against the current device names.
        val base = name.ifBlank { DeviceNames.defaultBase(room, type) }
        val uniqueName = DeviceNames.unique(base, repository.devices.value.map { it.name })
        val client = app?.appApi
        // A server call is attempted only when an API client exists and it already holds an access
        // token.
        val hasServer = client != null && client.hasAccessToken()

        // The extra `client != null` lets Kotlin smart-cast client for use inside the coroutine,
        // which hasServer alone cannot do.
        if (hasServer && client != null && mac != null) {
            viewModelScope.launch {
                try {
                    // The bind runs on the IO dispatcher. The local add below waits for it, so the
                    // device appears only after the bind returns or throws.
                    withContext(Dispatchers.IO) {
                        val claimUid = app?.accounts?.currentUser?.value?.userId
                        client.bindDevice(mac, type.name, uniqueName, room, claimUid)
                    }
                    // This path stores the parsed mac, not the raw deviceBssid that the local-only
                    // path stores.
                    repository.addDevice(type, uniqueName, room, mac, deviceIp, online, radarLinkMode, radarUsbKey, radarUsbLabel)
                    app?.sessionSync?.refreshDevices()
                    onResult(null)
                } catch (e: Exception) {
                    // The device is kept locally even when the server bind fails.
                    repository.addDevice(type, uniqueName, room, mac, deviceIp, online, radarLinkMode, radarUsbKey, radarUsbLabel)
                    // onResult gets null on success and a user-facing message on failure, while
                    // the device has already been added.
                    onResult(bindErrorMessage(e))
                }
            }
            return
        }

        // With a token but no parseable bind id, a non-USB device is refused. A USB radar falls
        // through to the local add.
        if (hasServer && mac == null && radarLinkMode != RadarLinkMode.USB) {
            onResult(getApplication<Application>().getString(R.string.err_bind_id_missing))
            return
        }

        // With a bind id but no token, a non-USB device is refused until the user logs in.
        if (!hasServer && mac != null && radarLinkMode != RadarLinkMode.USB) {
            onResult(getApplication<Application>().getString(R.string.err_login_first))
            return
        }

        // Reached in the remaining cases. Example: no token, blank bssid and MQTT mode give mac ==
        // null, so the device is stored locally and onResult(null) is called.
        repository.addDevice(type, uniqueName, room, deviceBssid, deviceIp, online, radarLinkMode, radarUsbKey, radarUsbLabel)
        onResult(null)
    }

    /**
     * Tries three sources in order: the problem mapping of an AuraAppException, then the payload
     * mapping of the exception message, then the generic claim-failed string. Each blank result
     * falls through to the next.
     */
    private fun bindErrorMessage(e: Exception): String {
        val messageId = (e as? AuraAppException)?.let { AuraProblem.mapBindMessage(it) }
        if (!messageId.isNullOrBlank()) return messageId
        return AuraBindPayload.mapMessage(e.message.orEmpty()).ifBlank {
            getApplication<Application>().getString(R.string.err_claim_failed)
        }
    }

    /**
     * From here most methods delegate one-to-one to the repository with no extra checks.
     */
    fun removeDevice(id: String) = repository.removeDevice(id)

    fun factoryReset(id: String) = repository.factoryReset(id)

    fun runScene(sceneId: String) = repository.runScene(sceneId)

    fun saveScene(scene: Scene) = repository.saveScene(scene)

    fun deleteScene(id: String) = repository.deleteScene(id)

    fun consumeCommandError() = repository.consumeCommandError()

    fun consumeReleaseNeedReauth(): String? = repository.consumeReleaseNeedReauth()

    fun retryReleaseAfterReauth(deviceId: String) = repository.retryReleaseAfterReauth(deviceId)

    fun updateDeviceInfo(id: String, name: String, room: String) =
        repository.updateDeviceInfo(id, name, room)

    fun togglePower(id: String) = repository.togglePower(id)

    fun setLevel(id: String, level: Int) = repository.setLevel(id, level)

    fun setInstallMode(id: String, mode: Int) = repository.setInstallMode(id, mode)

    fun setMetric(id: String, value: Int) = repository.setMetric(id, value)

    fun toggleFavorite(id: String) = repository.toggleFavorite(id)

    fun addAlarm(deviceId: String, alarm: DeviceAlarm? = null) = repository.addAlarm(deviceId, alarm)

    fun updateAlarm(deviceId: String, alarm: DeviceAlarm) = repository.updateAlarm(deviceId, alarm)

    fun removeAlarm(deviceId: String, alarmId: String) = repository.removeAlarm(deviceId, alarmId)

    fun toggleAlarm(deviceId: String, alarmId: String) = repository.toggleAlarm(deviceId, alarmId)

    fun refreshAlarmSounds(deviceId: String) = repository.refreshAlarmSounds(deviceId)

    fun uploadAlarmSound(deviceId: String, bytes: ByteArray, fileName: String, mime: String) =
        repository.uploadAlarmSound(deviceId, bytes, fileName, mime)

    fun removeAlarmSound(deviceId: String, name: String) =
        repository.removeAlarmSound(deviceId, name)

    fun toggleNightLight(id: String) = repository.toggleNightLight(id)

    fun setNightLightBrightness(id: String, brightness: Int) =
        repository.setNightLightBrightness(id, brightness)

    fun findDevice(id: String) = repository.findDevice(id)

    fun setVolume(id: String, volume: Int) = repository.setVolume(id, volume)

    fun toggleMute(id: String) = repository.toggleMute(id)

    fun setWakeWord(id: String, wakeWord: String) = repository.setWakeWord(id, wakeWord)

    fun deviceById(id: String): SmartDevice? = repository.deviceById(id)

    /**
     * Uses AirPurifierApp.instance rather than app. Any exception from the session-sync entry
     * falls back to a direct repository query.
     */
    fun refreshDevice(deviceId: String) {
        viewModelScope.launch {
            runCatching { AirPurifierApp.instance.sessionSync.onEnterDevice(deviceId) }
                .onFailure { repository.queryDevice(deviceId) }
        }
    }

    /**
     * Switching to USB also starts a port scan, so that ports can be listed for the next step.
     */
    fun setRadarLinkMode(id: String, mode: RadarLinkMode) {
        repository.setRadarLinkMode(id, mode)
        if (mode == RadarLinkMode.USB) {
            app?.radarUsb?.scan()
        }
    }

    /**
     * The port's key and label are saved first, then that port is opened for this device id.
     */
    fun setRadarUsbPort(id: String, port: UsbPortInfo) {
        repository.setRadarUsbPort(id, port.key, port.label)
        app?.radarUsb?.open(id, port.key)
    }

    /**
     * Does nothing when the app is absent.
     */
    fun scanRadarUsb() {
        app?.radarUsb?.scan()
    }
}
