/*
 * Keeps the device list, scenes and command feedback as StateFlows, saved in one SharedPreferences
 * file under keys suffixed by the current owner key. bindOwner sets that key and reloads both
 * lists, and init calls it before anything else. Each change is applied to the in-memory list
 * first and persisted, and then it is sent to the cloud API as a task on a daemon thread pool.
 * Cloud work runs only when the client exists, holds an access token and the id parses as a bind
 * id. Failures post to commandError and commandNotice, and level and install-mode changes can be
 * rolled back. Cloud lists, device views and realtime pushes merge into the same device flow.
 */
package com.example.air_purifier.data

import android.content.Context
import android.util.Log
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.R
import com.example.air_purifier.mqtt.DeviceIds
import com.example.air_purifier.net.AppRealtimePush
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraCommandStatus
import com.example.air_purifier.net.AuraDeviceSummary
import com.example.air_purifier.net.WireJson
import com.example.air_purifier.provision.DeviceBindIdParser
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/** 设备、场景与命令数据中枢：按 owner（guest/userId）隔离本地存储。 */
class DeviceRepository(context: Context, private val appApi: AuraAppClient? = null) {
    /**
     * The application context is kept, so prefs and string lookups do not depend on the Context
     * that was passed in.
     */
    private val app = context.applicationContext
    /**
     * One prefs file serves every owner. Device, scene and cursor keys carry the owner key, but
     * the mock flag key is shared by all owners.
     */
    private val prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Only numbers the pool threads for their names, so each new thread gets the next number.
     */
    private val cmdThreads = AtomicInteger()
    /**
     * The cached pool creates threads as needed, and they are daemon threads. Tasks can run at the
     * same time, so two commands for one device may finish in any order, and commandEpoch decides
     * which result counts.
     */
    private val cloudIo = Executors.newCachedThreadPool { r ->
        Thread(r, "acme-app-cmd-${cmdThreads.incrementAndGet()}").apply { isDaemon = true }
    }
    /**
     * This is a per-device token. dispatchCloud takes the next value before it submits a command,
     * and the result is used only if isCurrent still accepts that value afterwards.
     */
    private val commandEpoch = DeviceCommandEpoch()
    /**
     * Holds the last app-side command state. StateFlow drops a value equal to the current one, so
     * posting the same state twice in a row emits only once.
     */
    private val _commandNotice = MutableStateFlow<String?>(null)
    val commandNotice: StateFlow<String?> = _commandNotice.asStateFlow()

    /**
     * Holds the text of the last command error. consumeCommandError resets it to null, and without
     * that reset an identical later error would not re-emit.
     */
    private val _commandError = MutableStateFlow<String?>(null)
    val commandError: StateFlow<String?> = _commandError.asStateFlow()
    /**
     * Holds the id of a device whose release was refused until the user authenticates again. It is
     * read and cleared by consumeReleaseNeedReauth.
     */
    private val _releaseNeedReauth = MutableStateFlow<String?>(null)
    val releaseNeedReauth: StateFlow<String?> = _releaseNeedReauth.asStateFlow()

    /**
     * Caller threads and cloudIo threads both change this list through update. update may run its
     * lambda more than once under contention, so a persist call inside the lambda can run more
     * than once for one change.
     */
    private val _devices = MutableStateFlow(emptyList<SmartDevice>())
    val devices: StateFlow<List<SmartDevice>> = _devices.asStateFlow()

    /**
     * Loaded from prefs on each bindOwner call. It is the same value for every owner.
     */
    private val _mockDevicesEnabled = MutableStateFlow(false)
    /** 调试：是否在设备列表中追加静态 Mock；持久化至 `KEY_MOCK_DEVICES`。 */
    val mockDevicesEnabled: StateFlow<Boolean> = _mockDevicesEnabled.asStateFlow()

    private val _scenes = MutableStateFlow(emptyList<Scene>())
    val scenes: StateFlow<List<Scene>> = _scenes.asStateFlow()

    /**
     * Volatile because persist and the key helpers read it from pool threads.
     */
    @Volatile
    private var ownerKey: String = GUEST_KEY

    /**
     * Loads guest data at construction, so the flows hold stored or sample data before any
     * sign-in.
     */
    init {
        bindOwner(null)
    }

    /**
     * 切换本地存储 owner（guest ↔ userId）：从 prefs 重载设备与场景。
     * - `null` / 空白 / guest：无存储时用本地样例；
     * - userId：独立 `devices_<userId>` / `scenes_<userId>`，不与 guest 互污染。
     */
    fun bindOwner(userId: String?) {
        // A null or blank id falls back to the guest key. For example, "  " becomes "_guest", and
        // a user id equal to "_guest" shares the guest keys.
        ownerKey = userId?.takeIf { it.isNotBlank() } ?: GUEST_KEY
        // A null here means nothing was ever stored for this owner.
        val raw = prefs.getString(devicesKey(), null)
        _mockDevicesEnabled.value = prefs.getBoolean(KEY_MOCK_DEVICES, false)
        val base =
            if (raw == null) {
                // A guest with no stored list starts with the sample devices. A signed-in owner
                // with no stored list starts empty.
                if (ownerKey == GUEST_KEY) Catalog.sampleDevices() else emptyList()
            } else {
                DeviceCodec.listFromJson(raw)
            }
        // Mock devices are added or removed according to the current flag, on top of whatever was
        // loaded.
        val loaded = Catalog.applyMockDevices(base, enabled = _mockDevicesEnabled.value)
        _devices.value = loaded
        // The list is written on a first load, so samples or an empty list become stored data. It
        // is also written when the mock step changed the list, for example stored devices without
        // mocks while the flag is on.
        if (raw == null || loaded != base) {
            persist(loaded)
        }
        Log.i(TAG, "loaded ${loaded.size} device(s) owner=$ownerKey mock=${_mockDevicesEnabled.value}")
        // Scenes load after ownerKey is set, because scenesKey depends on it.
        loadScenes()
    }

    /** 调试：开关静态 Mock，并持久化更新后的列表。 */
    fun setMockDevicesEnabled(enabled: Boolean) {
        // The flag is written before the flow changes, and it applies to every owner.
        prefs.edit().putBoolean(KEY_MOCK_DEVICES, enabled).apply()
        _mockDevicesEnabled.value = enabled
        // The current list is rebuilt through applyMockDevices with the new flag and then
        // persisted.
        _devices.update { current ->
            val next = Catalog.applyMockDevices(current, enabled = enabled)
            persist(next)
            next
        }
        Log.i(TAG, "mock devices enabled=$enabled size=${_devices.value.size}")
    }

    /** `GET /devices` 增量游标；未记录时为 0。 */
    fun sinceTs(): Long = prefs.getLong(sinceKey(), 0L)

    /** 合并云端设备摘要（先去掉 Mock 再合并，最后按开关追加 Mock）；空列表时保留本地。 */
    fun mergeAuraSummaries(cloud: List<AuraDeviceSummary>) {
        // An empty summary list never clears local devices, and the method returns without writing
        // anything.
        if (cloud.isEmpty()) {
            Log.w(TAG, "aura list empty, keep local owner=$ownerKey")
            return
        }
        _devices.update { current ->
            val local = current.filter { !Catalog.isMockDeviceId(it.id) }
            val merged = DeviceCodec.mergeAuraSummaries(local, cloud)
            val next = Catalog.applyMockDevices(merged, enabled = _mockDevicesEnabled.value)
            persist(next)
            next
        }
        Log.i(TAG, "merged aura list size=${_devices.value.size} owner=$ownerKey")
    }

    /**
     * 合并云端 `GET /devices` 列表：空数组且非全量时保留本地；全量空数组时清空非 Mock 设备。
     * 保留 Mock；`ts>0` 更新 `since`。
     */
    fun mergeCloudList(cloud: JSONArray, ts: Long, full: Boolean = false) {
        // An empty incremental list is ignored. An empty full list goes on and clears every
        // non-mock device. For example, with full=true and [] as input, only mock devices remain.
        if (cloud.length() == 0 && !full) {
            Log.w(TAG, "cloud list empty, keep local owner=$ownerKey")
            return
        }
        _devices.update { current ->
            val local = current.filter { !Catalog.isMockDeviceId(it.id) }
            val merged =
                if (cloud.length() == 0) emptyList() else DeviceCodec.mergeCloudList(local, cloud)
            val next = Catalog.applyMockDevices(merged, enabled = _mockDevicesEnabled.value)
            persist(next)
            // The cursor is written inside the update lambda, so a retried lambda writes the same
            // ts again. A ts of 0 or less leaves the stored cursor as it was.
            if (ts > 0) prefs.edit().putLong(sinceKey(), ts).apply()
            next
        }
        Log.i(TAG, "merged cloud list size=${_devices.value.size} full=$full owner=$ownerKey")
    }

    /** 历史趋势：云端设备经 `getTelemetryHistory` 拉取；Mock 设备本地合成；其余返回空。 */
    @Throws(AuraAppException::class)
    fun loadTelemetryHistory(
        deviceId: String,
        window: TelemetryWindow,
        metrics: List<String> = emptyList(),
    ): TelemetryHistory {
        // An unknown id is treated as MMWAVE_VITAL when choosing the default metrics and the type
        // of the empty result.
        val device = deviceById(deviceId)
        val type = device?.type ?: DeviceType.MMWAVE_VITAL
        // Metric fallback: the caller's list comes first, then forType(type), then
        // forWaveform(type) when forType is empty.
        val effectiveMetrics = metrics.ifEmpty {
            TelemetryMetrics.forType(type).ifEmpty { TelemetryMetrics.forWaveform(type) }
        }
        // A mock id that is no longer in the list does not get synthetic data. It falls through
        // and returns an empty history.
        if (Catalog.isMockDeviceId(deviceId) && device != null) {
            return TelemetryHistoryCodec.synthetic(device, window)
        }
        val api = appApi
        // The network call runs on the caller's thread, and the caller waits until it ends.
        if (api != null && api.hasAccessToken() && isCloudDeviceId(deviceId)) {
            try {
                val raw = api.getTelemetryHistory(deviceId, window, effectiveMetrics)
                return TelemetryHistoryCodec.fromJson(raw, fromCloud = true)
            } catch (e: AuraAppException) {
                // When history is not yet available, an empty history is returned. Any other
                // AuraAppException is rethrown to the caller.
                if (e.isHistoryUnavailable) {
                    Log.i(TAG, "telemetry history pending: HTTP ${e.httpStatus} ${e.code}")
                    return TelemetryHistoryCodec.empty(deviceId, type, window)
                }
                throw e
            }
        }
        // Without a token, or for an id that is not a bind id, the result is an empty history.
        return TelemetryHistoryCodec.empty(deviceId, type, window)
    }

    /** 进入设备页：拉取设备视图、全量查询与铃声列表。 */
    fun queryDevice(deviceId: String) {
        val api = appApi
        // Returns silently when there is no client, no token or no cloud id.
        if (api == null || !api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        // The three steps run one after another in a single task. A failure in one step is only
        // logged, and the next step still runs. The queryDeviceAll result is not used here.
        cloudIo.execute {
            runCatching { api.getDevice(deviceId) }
                .onSuccess { applyAuraDeviceView(deviceId, it) }
                .onFailure { e -> Log.w(TAG, "queryDevice failed: ${e.message}") }
            runCatching { api.queryDeviceAll(deviceId) }
                .onFailure { e -> Log.w(TAG, "queryDevice get-all failed: ${e.message}") }
            refreshAlarmSoundsNow(api, deviceId)
        }
    }

    /** 合并云端设备 `view` JSON。 */
    fun applyAuraDeviceView(deviceId: String, view: JSONObject) {
        // updateDevice ignores ids that are not in the list, so a view for an unknown device
        // changes nothing.
        updateDevice(deviceId) { d -> DeviceCodec.applyAuraDeviceView(d, view) }
    }

    fun applyAuraSounds(deviceId: String, json: JSONObject) {
        applySoundsJson(deviceId, json)
    }

    /** 实时推送：ST / TEL / FLT 合并到内存列表；LIST / SHARE 返回 true。 */
    fun applyRealtimePush(raw: String): Boolean {
        // Unparseable input and HELLO_ACK return false. LIST and SHARE return true without
        // changing the list. Device events return false after they are merged.
        val evt = AppRealtimePush.parse(raw) ?: return false
        if (evt.kind == AppRealtimePush.Kind.HELLO_ACK) return false
        if (evt.kind == AppRealtimePush.Kind.LIST || evt.kind == AppRealtimePush.Kind.SHARE) return true
        // The device hint is matched against the current list, and an event with no match is
        // dropped.
        val deviceId = AppRealtimePush.resolveDeviceId(evt.deviceHint, _devices.value) ?: run {
            Log.i(TAG, "ws ${evt.kind} unmatched did=${evt.deviceHint}")
            return false
        }
        when (evt.kind) {
            AppRealtimePush.Kind.TEL -> applyTelemetry(deviceId, evt.params)
            AppRealtimePush.Kind.ST -> {
                // The view is applied before the params, so the params win where both set the same
                // field.
                evt.view?.let { applyAuraDeviceView(deviceId, it) }
                if (evt.params.length() > 0) applyPropertyPost(deviceId, evt.params)
            }
            AppRealtimePush.Kind.FLT -> applyPropertyPost(deviceId, evt.params)
            else -> {}
        }
        return false
    }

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
    ) {
        // The raw text is tried first, then its normalized form. If neither parses, the device
        // gets a random UUID, so adding it again creates a second entry.
        val wireBind = DeviceIds.parseBindId(deviceBssid)
            ?: DeviceIds.parseBindId(DeviceBindIdParser.normalize(deviceBssid))
        val deviceId = wireBind ?: UUID.randomUUID().toString()
        // Re-adding a known bind id updates that entry in place and does not append a new one.
        val existing = _devices.value.firstOrNull { it.id == deviceId }
        // The USB port is kept only in USB mode. Any other mode clears it, even on an existing
        // device.
        val usbKey = radarUsbKey.takeIf { radarLinkMode == RadarLinkMode.USB }.orEmpty()
        val usbLabel = radarUsbLabel.takeIf { radarLinkMode == RadarLinkMode.USB }.orEmpty()
        // The device's own name is left out of the comparison list. This way re-adding a device
        // does not force a new unique name for it.
        val otherNames = _devices.value.filter { it.id != deviceId }.map { it.name }
        // Name fallback: the given name, then the existing name, then the default name for the
        // room and type.
        val baseName = name.ifBlank {
            existing?.name.orEmpty().ifBlank { DeviceNames.defaultBase(room, type) }
        }
        val uniqueName = DeviceNames.unique(baseName, otherNames)
        // A blank room, bssid or ip keeps the old value. Type, online and link mode are always
        // overwritten.
        val newDevice = if (existing != null) {
            existing.copy(
                type = type,
                name = uniqueName.ifBlank { existing.name },
                room = room.ifBlank { existing.room },
                online = online,
                deviceBssid = deviceBssid.ifBlank { existing.deviceBssid },
                deviceIp = deviceIp.ifBlank { existing.deviceIp },
                radarLinkMode = radarLinkMode,
                radarUsbKey = usbKey,
                radarUsbLabel = usbLabel,
            )
        } else {
            SmartDevice(
                id = deviceId,
                type = type,
                name = uniqueName.ifBlank { DeviceNames.defaultBase(room, type) },
                room = room,
                online = online,
                poweredOn = false,
                level = Catalog.defaultLevel(type),
                installMode = type.defaultInstallMode(),
                metricValue = Catalog.defaultMetric(type),
                airSensors = Catalog.defaultSensors(type),
                vitalSigns = Catalog.defaultVitalSigns(type),
                alarms = emptyList(),
                deviceBssid = deviceBssid,
                deviceIp = deviceIp,
                radarLinkMode = radarLinkMode,
                radarUsbKey = usbKey,
                radarUsbLabel = usbLabel,
            )
        }
        // Replaces the entry with a matching id or appends the new device, then persists the list.
        _devices.update { list ->
            val next = if (existing != null) {
                list.map { if (it.id == deviceId) newDevice else it }
            } else {
                list + newDevice
            }
            persist(next)
            next
        }
        // Asks the app to resync device topics after the device set changes.
        notifyDeviceSetChanged()
        logLocalAdd(newDevice, wireBind)
    }

    /** 用户主动移除：云端设备先 `releaseDevice`，成功后删除本地。 */
    fun removeDevice(id: String) {
        // An id that is not in the list is refused without an error message.
        if (denyIfCannotManage(id)) return
        val api = appApi
        // The local entry is removed only after the cloud release succeeds. If reauth is required,
        // the id is posted to releaseNeedReauth. Other failures post the "failed" notice and keep
        // the device.
        if (api != null && api.hasAccessToken() && isCloudDeviceId(id)) {
            cloudIo.execute {
                try {
                    api.releaseDevice(id)
                    removeLocalDevice(id)
                } catch (e: AuraAppException) {
                    if (e.isRecentAuthRequired) {
                        Log.i(TAG, "release needs reauth deviceId=$id")
                        _releaseNeedReauth.value = id
                    } else {
                        Log.w(TAG, "release failed: ${e.message}")
                        postCommandNotice("failed")
                    }
                }
            }
            // Returns here so the local entry is not removed before the release result.
            return
        }
        // A device that is not a cloud device is removed locally at once.
        removeLocalDevice(id)
    }

    /** 消费一次「需二次认证」信号。 */
    fun consumeReleaseNeedReauth(): String? {
        // Read and cleared in one step, so a value posted meanwhile is not lost.
        return _releaseNeedReauth.getAndUpdate { null }
    }

    /** 二次认证后重试解绑。 */
    fun retryReleaseAfterReauth(deviceId: String) {
        // Runs the full removeDevice path again, including the manage check.
        removeDevice(deviceId)
    }

    /**
     * An unknown id leaves the list unchanged, but the list is still persisted and the
     * device-change notice still runs.
     */
    private fun removeLocalDevice(id: String) {
        _devices.update { current ->
            val next = current.filter { it.id != id }
            persist(next)
            next
        }
        Log.i(TAG, "unbind local deviceId=$id")
        notifyDeviceSetChanged()
    }

    /** 改名：写入本地并 PATCH 云端 displayName。 */
    fun renameDevice(id: String, name: String) {
        if (denyIfCannotManage(id)) return
        // The name is trimmed, and a blank name changes nothing. The local copy changes before the
        // cloud PATCH is queued.
        val next = name.trim().takeIf { it.isNotBlank() } ?: return
        updateDevice(id) { it.copy(name = next) }
        patchCloudMeta(id, displayName = next)
    }

    /** 改房间（owner）；独立 PATCH meta。 */
    fun setDeviceRoom(id: String, room: String) {
        if (denyIfCannotManage(id)) return
        // Same rule as renaming: a trimmed, non-blank room or nothing.
        val next = room.trim().takeIf { it.isNotBlank() } ?: return
        updateDevice(id) { it.copy(room = next) }
        patchCloudMeta(id, room = next)
    }

    /** 编辑设备（名称+房间）。 */
    fun updateDeviceInfo(id: String, name: String, room: String) {
        if (denyIfCannotManage(id)) return
        // Both values must be non-blank after trimming. If either is blank, neither the local
        // entry nor the cloud changes.
        val n = name.trim().takeIf { it.isNotBlank() } ?: return
        val r = room.trim().takeIf { it.isNotBlank() } ?: return
        updateDevice(id) { it.copy(name = n, room = r) }
        patchCloudMeta(id, displayName = n, room = r)
    }

    /**
     * All single-device edits pass through here. An unknown id returns the list unchanged and
     * unpersisted. persistNow=false changes memory only. transform may run more than once, so it
     * must not have side effects.
     */
    fun updateDevice(id: String, persistNow: Boolean = true, transform: (SmartDevice) -> SmartDevice) {
        _devices.update { list ->
            if (list.none { it.id == id }) return@update list
            val next = list.map { if (it.id == id) transform(it) else it }
            if (persistNow) persist(next)
            next
        }
    }

    /** ws ST / FLT：合并属性参数。 */
    fun applyPropertyPost(deviceId: String, params: JSONObject) {
        // Merges property params into the matching device, and an unknown device id is ignored.
        updateDevice(deviceId) { device ->
            DeviceCodec.applyPropertyParams(device, params)
        }
    }

    /** ws TEL：合并遥测；USB 连接的雷达忽略云端遥测。 */
    fun applyTelemetry(deviceId: String, params: JSONObject) {
        updateDevice(deviceId) { device ->
            if (device.type.isRadar && device.radarLinkMode == RadarLinkMode.USB) {
                device
            } else {
                DeviceCodec.applyTelemetryParams(device, params)
            }
        }
    }

    /** USB 主动上报：写入内存，限流落盘。 */
    @Volatile
    private var usbPersistAt = 0L
    /**
     * Memory is updated on every call, but the list is written at most once per USB_PERSIST_MS.
     * For example, with calls at 0, 1000 and 3200 ms, writes happen at 0 and at 3200. Every report
     * also marks the device online.
     */
    fun applyUsbTelemetry(deviceId: String, params: JSONObject) {
        val persistNow = System.currentTimeMillis() - usbPersistAt >= USB_PERSIST_MS
        if (persistNow) usbPersistAt = System.currentTimeMillis()
        updateDevice(deviceId, persistNow = persistNow) { device ->
            DeviceCodec.applyTelemetryParams(device, params).copy(online = true)
        }
    }

    /**
     * Changes only the local entry. No cloud command is sent.
     */
    fun setRadarLinkMode(id: String, mode: RadarLinkMode) =
        updateDevice(id) { it.copy(radarLinkMode = mode) }

    /**
     * Saving a port also switches the device to USB mode.
     */
    fun setRadarUsbPort(id: String, key: String, label: String) =
        updateDevice(id) {
            it.copy(
                radarLinkMode = RadarLinkMode.USB,
                radarUsbKey = key,
                radarUsbLabel = label,
            )
        }

    fun togglePower(id: String) {
        // Reads the current power state and asks for the opposite. setPower checks permission.
        val device = deviceById(id) ?: return
        setPower(id, on = device.poweredOn.not())
    }

    fun setPower(id: String, on: Boolean) {
        // Returns when control is refused, when the device is unknown or when the power is already
        // in the requested state. The power command has no rollback.
        if (denyIfCannotControl(id)) return
        val device = deviceById(id) ?: return
        if (device.poweredOn == on) return
        updateDevice(id) { it.copy(poweredOn = on) }
        publishPower(id, on = on)
    }

    fun runScene(sceneId: String) {
        // An unknown scene id does nothing. Each step is applied in plan order, power before
        // level, and each goes through its own permission and no-op checks.
        val scene = _scenes.value.find { it.id == sceneId } ?: return
        SceneActions.plan(scene, _devices.value).forEach { step ->
            step.power?.let { setPower(step.deviceId, it) }
            step.level?.let { setLevel(step.deviceId, it) }
        }
    }

    fun saveScene(scene: Scene) {
        // The name is trimmed, and a blank name rejects the save. A matching id is replaced, and a
        // new id is appended.
        val normalized = scene.copy(name = scene.name.trim())
        if (normalized.name.isBlank()) return
        _scenes.update { list ->
            val next = if (list.any { it.id == normalized.id }) {
                list.map { if (it.id == normalized.id) normalized else it }
            } else {
                list + normalized
            }
            persistScenes(next)
            next
        }
    }

    fun deleteScene(id: String) {
        // The scene list is persisted even when no scene has the given id.
        _scenes.update { list ->
            val next = list.filter { it.id != id }
            persistScenes(next)
            next
        }
    }

    fun setLevel(id: String, level: Int) {
        if (denyIfCannotControl(id)) return
        val device = deviceById(id) ?: return
        // An illegal level posts an error only for radar types. For other types it is dropped
        // silently.
        if (!device.type.isLegalLevel(level)) {
            if (device.type.isRadar) postCommandError(app.getString(R.string.radar_grade_rejected))
            return
        }
        // previous is captured so a failed command can roll back. The rollback applies only if the
        // level still equals the value sent. For example, 2 sent as 3 fails: the device goes back
        // to 2, but a later change to 4 is kept.
        val previous = device.level
        if (previous == level) return
        updateDevice(id) { it.copy(level = level) }
        publishLevel(id, level) {
            updateDevice(id) { current ->
                if (current.level == level) current.copy(level = previous) else current
            }
        }
    }

    fun setInstallMode(id: String, mode: Int) {
        if (denyIfCannotControl(id)) return
        val device = deviceById(id) ?: return
        // Same pattern as setLevel, except that an illegal mode posts the error for every type.
        if (!device.type.isLegalInstallMode(mode)) {
            postCommandError(app.getString(R.string.radar_grade_rejected))
            return
        }
        val previous = device.installMode
        if (previous == mode) return
        updateDevice(id) { it.copy(installMode = mode) }
        dispatchCloud(id, "radar.install_mode", mode) {
            updateDevice(id) { current ->
                if (current.installMode == mode) current.copy(installMode = previous) else current
            }
        }
    }

    fun setMetric(id: String, value: Int) {
        // Local only: no permission check and no cloud command.
        updateDevice(id) { it.copy(metricValue = value) }
    }

    /** 切换星标 */
    fun toggleFavorite(id: String) {
        if (denyIfCannotManage(id)) return
        // The flag is read back after the update, so the PATCH carries the new value.
        updateDevice(id) { it.copy(favorite = !it.favorite) }
        deviceById(id)?.let { patchCloudMeta(id, favorite = it.favorite) }
    }

    // 定时任务：每台设备最多 8 条
    fun addAlarm(deviceId: String, alarm: DeviceAlarm? = null) {
        if (denyIfCannotControl(deviceId)) return
        val device = deviceById(deviceId) ?: return
        // The limit is checked against the alarms stored now, and with no alarm given,
        // Catalog.newAlarm supplies a default for the device type.
        if (device.alarms.size >= Catalog.MAX_ALARMS) {
            Log.w(TAG, "addAlarm skipped, max ${Catalog.MAX_ALARMS} deviceId=$deviceId")
            return
        }
        val item = alarm ?: Catalog.newAlarm(device.type)
        updateDevice(deviceId) { d -> d.copy(alarms = d.alarms + item) }
        publishAlarmUpsert(deviceId, item)
    }

    fun updateAlarm(deviceId: String, alarm: DeviceAlarm) {
        if (denyIfCannotControl(deviceId)) return
        // Replaces the alarm with the same id. If no alarm matches, the list is unchanged, but the
        // upsert is still sent.
        updateDevice(deviceId) { d ->
            d.copy(alarms = d.alarms.map { if (it.id == alarm.id) alarm else it })
        }
        publishAlarmUpsert(deviceId, alarm)
    }

    fun removeAlarm(deviceId: String, alarmId: String) {
        if (denyIfCannotControl(deviceId)) return
        // Removes the alarm locally, then sends the delete command with the id.
        updateDevice(deviceId) { d -> d.copy(alarms = d.alarms.filter { it.id != alarmId }) }
        publishAlarmDelete(deviceId, alarmId)
    }

    fun toggleAlarm(deviceId: String, alarmId: String) {
        if (denyIfCannotControl(deviceId)) return
        val device = deviceById(deviceId) ?: return
        val current = device.alarms.firstOrNull { it.id == alarmId } ?: return
        // The new enabled value is computed once and used for both the local copy and the command.
        val enabled = !current.enabled
        updateDevice(deviceId) { d ->
            d.copy(alarms = d.alarms.map { if (it.id == alarmId) it.copy(enabled = enabled) else it })
        }
        publishAlarmEnable(deviceId, alarmId, enabled)
    }

    // 设备铃声
    fun refreshAlarmSounds(deviceId: String) {
        // Returns silently without a client, a token or a cloud id. Otherwise the refresh runs on
        // the pool.
        val api = appApi ?: return
        if (!api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        cloudIo.execute { refreshAlarmSoundsNow(api, deviceId) }
    }

    /** 定时任务铃声：上传后经 `sna` 登记；单个文件上限 1 MiB，自定义铃声最多 3 个（同名可覆盖）。 */
    fun uploadAlarmSound(
        deviceId: String,
        bytes: ByteArray,
        fileName: String,
        mime: String,
    ) {
        if (denyIfCannotControl(deviceId)) return
        // Checks run in order: permission, name, file type, size, custom-sound limit and
        // local-name clash. The first one that fails posts its error and stops.
        val leaf = Catalog.alarmSoundLeafName(fileName)
        if (!Catalog.isValidAlarmSoundName(leaf)) {
            postCommandError(app.getString(R.string.alarm_ringtone_bad_name))
            return
        }
        if (!Catalog.isAllowedAlarmSoundFile(leaf)) {
            postCommandError(app.getString(R.string.alarm_ringtone_bad_type))
            return
        }
        if (bytes.size > Catalog.MAX_ALARM_SOUND_BYTES) {
            postCommandError(app.getString(R.string.alarm_ringtone_too_large))
            return
        }
        val device = deviceById(deviceId) ?: return
        // Replacing a custom sound with the same name does not count toward the limit. If the
        // limit is N and N custom sounds exist, only one of their names is accepted.
        if (!device.alarmSounds.any { it.isCustom && it.name == leaf } &&
            device.alarmSounds.count { it.isCustom } >= Catalog.MAX_CUSTOM_SOUNDS
        ) {
            postCommandError(app.getString(R.string.alarm_ringtone_limit))
            return
        }
        // A name that matches a built-in local sound cannot be uploaded.
        if (device.alarmSounds.any { it.isLocal && it.name == leaf }) {
            postCommandError(app.getString(R.string.alarm_ringtone_local_locked))
            return
        }
        val api = appApi ?: return
        // After all the checks, a device that is not a cloud device stops here without any
        // message.
        if (!api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        cloudIo.execute {
            runCatching {
                // A blank mime type is derived from the file name.
                val contentType = mime.ifBlank { Catalog.mimeForAlarmSound(leaf) }
                val uploadResp = api.uploadAlarmSound(
                    deviceId = deviceId,
                    bytes = bytes,
                    fileName = leaf,
                    mime = contentType,
                    name = leaf,
                )
                // The stored name is taken from the response: top-level "name", then "sound.name",
                // then the local file name. For example, {"sound":{"name":"x.mp3"}} yields
                // "x.mp3".
                val objectName =
                    uploadResp.optString("name").trim().ifBlank {
                        uploadResp.optJSONObject("sound")?.optString("name")?.trim().orEmpty()
                    }.ifBlank { leaf }
                // The uploaded object is registered on the device with the "sna" command and
                // origin "custom".
                val snaProps = JSONObject().put("name", objectName).put("origin", "custom")
                api.postDeviceEnvelope(deviceId, "sna", snaProps)
            }.onFailure { e ->
                Log.w(TAG, "upload alarm sound failed deviceId=$deviceId: ${e.message}")
                // A failure in either the upload or the registration produces one error that names
                // the sna command.
                postCommandError(formatSoundCommandError("sna", deviceId, leaf, e))
            }
        }
    }

    fun removeAlarmSound(deviceId: String, name: String) {
        if (denyIfCannotControl(deviceId)) return
        val leaf = Catalog.alarmSoundLeafName(name)
        if (!Catalog.isValidAlarmSoundName(leaf)) {
            postCommandError(app.getString(R.string.alarm_ringtone_bad_name))
            return
        }
        val device = deviceById(deviceId) ?: return
        // Only the first sound with this name decides whether it is a locked local sound.
        if (device.alarmSounds.firstOrNull { it.name == leaf }?.isLocal == true) {
            postCommandError(app.getString(R.string.alarm_ringtone_local_locked))
            return
        }
        val api = appApi ?: return
        if (!api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        cloudIo.execute {
            runCatching {
                // Asks the device to remove the sound with the "snr" command. The local sound list
                // changes only through a later refresh.
                api.postDeviceEnvelope(
                    deviceId,
                    "snr",
                    JSONObject().put("name", leaf),
                )
            }.onFailure { e ->
                Log.w(TAG, "remove alarm sound failed deviceId=$deviceId: ${e.message}")
                postCommandError(formatSoundCommandError("snr", deviceId, leaf, e))
            }
        }
    }

    private fun refreshAlarmSoundsNow(api: AuraAppClient, deviceId: String) {
        // isPendingRoute failures are ignored without a log entry. queryDeviceSounds still runs
        // afterwards, and its result is not used here.
        runCatching { api.listAlarmSounds(deviceId, refresh = true) }
            .onSuccess { applySoundsJson(deviceId, it) }
            .onFailure { e ->
                if (e is AuraAppException && e.isPendingRoute) return@onFailure
                Log.w(TAG, "list alarm-sounds failed: ${e.message}")
            }
        runCatching { api.queryDeviceSounds(deviceId) }
            .onFailure { e ->
                Log.w(TAG, "get sounds failed deviceId=$deviceId: ${e.message}")
            }
    }

    private fun applySoundsJson(deviceId: String, json: JSONObject) {
        // A payload with no sound array leaves the device unchanged. Otherwise the whole sound
        // list is replaced.
        val arr = DeviceCodec.soundsArrayFromPayload(json) ?: return
        updateDevice(deviceId) { it.copy(alarmSounds = DeviceCodec.soundsFromJson(arr)) }
    }

    private fun formatSoundCommandError(
        cmd: String,
        deviceId: String,
        name: String,
        error: Throwable,
    ): String = buildString {
        // Builds one line each for the request, the name, the HTTP status (only when not 0), the
        // code and the message, then the traceId on its own line. The result is trimmed.
        appendLine("POST devices/$deviceId/commands cmd=$cmd")
        appendLine("name=$name")
        when (error) {
            is AuraAppException -> {
                if (error.httpStatus != 0) appendLine("HTTP ${error.httpStatus}")
                appendLine("code=${error.code}")
                append(error.message)
                error.traceId?.takeIf { it.isNotBlank() }?.let { appendLine().append("traceId=$it") }
            }
            else -> append(error.message ?: error.toString())
        }
    }.trim()

    /** 开关夜灯：亮则关；灭则恢复原亮度（无则 40）。 */
    fun toggleNightLight(id: String) {
        val device = deviceById(id) ?: return
        // If the light is showing, it goes off and keeps its brightness. If it is off, the saved
        // brightness comes back. With nothing saved, 40 is used. Example: off with 65 saved gives 65.
        if (NightLightControl.displayBrightness(device.nightLightOn, device.nightLightBrightness) > 0) {
            // Turning off is permission-checked here. Turning on is checked inside
            // setNightLightBrightness.
            if (denyIfCannotControl(id)) return
            updateDevice(id) { it.copy(nightLightOn = false) }
            publishNightLight(id, false, device.nightLightBrightness)
            return
        }
        val nextBri = when {
            device.nightLightBrightness > 0 -> device.nightLightBrightness
            else -> NightLightControl.DEFAULT_BRIGHTNESS
        }
        setNightLightBrightness(id, nextBri)
    }

    /** 滑杆定亮度：经 `NightLightControl` 归一化后下发 `purifier.night_light{on,brightness:0..100}`。 */
    fun setNightLightBrightness(id: String, brightness: Int) {
        // An unknown device is ignored. The on flag and brightness both come from the normalized
        // result, not from the raw input.
        if (denyIfCannotControl(id)) return
        if (deviceById(id) == null) return
        val normalized = NightLightControl.createFromBrightness(brightness)
        updateDevice(id) {
            it.copy(
                nightLightOn = normalized.on,
                nightLightBrightness = normalized.brightness,
            )
        }
        publishNightLight(id, normalized.on, normalized.brightness)
    }

    fun factoryReset(id: String) {
        // With no cloud path, the device is only removed locally.
        if (denyIfCannotManage(id)) return
        val api = appApi
        if (api == null || !api.hasAccessToken() || !isCloudDeviceId(id)) {
            removeLocalDevice(id)
            return
        }
        cloudIo.execute {
            runCatching {
                // The reset command is sent first. A failure is only logged, and the release is
                // attempted anyway.
                api.postDeviceEnvelope(id, "rst", JSONObject().put("ok", true))
            }.onFailure { e ->
                Log.w(TAG, "rst failed deviceId=$id: ${e.message}")
            }
            // Unlike removeDevice, a release failure other than reauth still removes the local
            // entry. When reauth is required, the device is kept and its id is posted.
            try {
                api.releaseDevice(id)
                removeLocalDevice(id)
            } catch (e: AuraAppException) {
                if (e.isRecentAuthRequired) {
                    Log.i(TAG, "release after rst needs reauth deviceId=$id")
                    _releaseNeedReauth.value = id
                } else {
                    Log.w(TAG, "release after rst failed: ${e.message}")
                    removeLocalDevice(id)
                }
            }
        }
    }

    /** 下发 `device.find`。 */
    fun findDevice(id: String) {
        if (denyIfCannotControl(id)) return
        // The command carries JSONObject.NULL as its value.
        dispatchCloud(id, "device.find", JSONObject.NULL)
    }

    fun setVolume(id: String, volume: Int) {
        // The volume is clamped to 0..100: 150 becomes 100 and -5 becomes 0.
        val v = volume.coerceIn(0, 100)
        updateDevice(id) { it.copy(audioVolume = v) }
        dispatchCloud(id, "audio.volume", v)
    }

    fun toggleMute(id: String) {
        val device = deviceById(id) ?: return
        // The new mute state is computed once and used for both the local copy and the command.
        val muted = !device.audioMuted
        updateDevice(id) { it.copy(audioMuted = muted) }
        dispatchCloud(id, "audio.mute", muted)
    }

    fun setWakeWord(id: String, wakeWord: String) {
        // The word is trimmed, and a blank word is ignored. When the device lists options, the
        // word must be one of them. An empty option list accepts any word.
        val word = wakeWord.trim()
        if (word.isBlank()) return
        val device = deviceById(id) ?: return
        if (device.wakeWordOptions.isNotEmpty() && word !in device.wakeWordOptions) {
            Log.w(TAG, "wake word not in device options: $word")
            return
        }
        updateDevice(id) { it.copy(wakeWord = word) }
        dispatchCloud(id, "device.wake_word", word)
    }

    /**
     * Reads a snapshot of the list, which may already be stale when the caller uses it.
     */
    fun deviceById(id: String): SmartDevice? = _devices.value.find { it.id == id }

    private fun persist(list: List<SmartDevice>) {
        // The key is built from ownerKey at write time. apply() writes to disk in the background.
        prefs.edit().putString(devicesKey(), DeviceCodec.listToJson(list)).apply()
    }

    /**
     * Device list key for the current owner.
     */
    private fun devicesKey(): String = "devices_$ownerKey"

    /**
     * Scene list key for the current owner.
     */
    private fun scenesKey(): String = "scenes_$ownerKey"

    /**
     * Key of the GET /devices cursor for the current owner.
     */
    private fun sinceKey(): String = "sinceTs_$ownerKey"

    private fun loadScenes() {
        val raw = prefs.getString(scenesKey(), null)
        // Stored text that parses to an empty list counts as empty and is replaced by the sample
        // scenes. So after all scenes are deleted, the next load restores the samples.
        val stored = raw?.let { SceneCodec.listFromJson(it) }.orEmpty()
        val loaded = stored.ifEmpty { Catalog.sampleScenes() }
        if (raw == null || stored.isEmpty()) {
            persistScenes(loaded)
        }
        _scenes.value = loaded
    }

    private fun persistScenes(list: List<Scene>) {
        prefs.edit().putString(scenesKey(), SceneCodec.listToJson(list)).apply()
    }

    private fun publishPower(deviceId: String, on: Boolean) {
        // Power commands are sent without a rollback callback.
        dispatchCloud(deviceId, "device.power", on)
    }

    private fun publishLevel(
        deviceId: String,
        level: Int,
        revertOnFail: (() -> Unit)? = null,
    ) {
        // Passes the optional rollback on to dispatchCloud, which runs it when the command fails
        // or expires.
        dispatchCloud(deviceId, "purifier.level", level, revertOnFail)
    }

    private fun publishNightLight(deviceId: String, on: Boolean, brightness: Int) {
        // The brightness is clamped to 0..100 again before it is sent.
        dispatchCloud(
            deviceId,
            "purifier.night_light",
            JSONObject().put("on", on).put("brightness", brightness.coerceIn(0, 100)),
        )
    }

    private fun patchCloudMeta(
        deviceId: String,
        displayName: String? = null,
        room: String? = null,
        favorite: Boolean? = null,
    ) {
        // Fields left null are passed on as null to patchDevice. A non-empty response is merged as
        // a device view. A pending-route failure is logged at info level, and other failures are
        // logged as warnings.
        val api = appApi ?: return
        if (!api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        cloudIo.execute {
            runCatching { api.patchDevice(deviceId, displayName, room, favorite) }
                .onSuccess { obj ->
                    if (obj.length() > 0) applyAuraDeviceView(deviceId, obj)
                }
                .onFailure { e ->
                    if (e is AuraAppException && e.isPendingRoute) {
                        Log.i(TAG, "PATCH /devices pending HTTP ${e.httpStatus}")
                    } else {
                        Log.w(TAG, "PATCH /devices failed: ${e.message}")
                    }
                }
        }
    }

    /** 定时任务写接口：als / ald / ale。 */
    private fun publishAlarmUpsert(deviceId: String, alarm: DeviceAlarm) {
        // "als" wraps the wire form of the alarm under "alarms".
        postAlarmEnvelope(
            deviceId,
            "als",
            JSONObject().put("alarms", WireJson.alarmToWire(alarm)),
        )
    }

    private fun publishAlarmDelete(deviceId: String, alarmId: String) {
        // "ald" deletes an alarm by id.
        postAlarmEnvelope(
            deviceId,
            "ald",
            JSONObject().put("id", alarmId),
        )
    }

    private fun publishAlarmEnable(deviceId: String, alarmId: String, enabled: Boolean) {
        // "ale" sets the enabled state of an alarm by id.
        postAlarmEnvelope(
            deviceId,
            "ale",
            JSONObject().put("id", alarmId).put("enabled", enabled),
        )
    }

    private fun postAlarmEnvelope(deviceId: String, cmd: String, props: JSONObject) {
        val api = appApi
        // Alarm commands are skipped silently without a cloud path. Failures are only logged, and
        // the local change stays.
        if (api == null || !api.hasAccessToken() || !isCloudDeviceId(deviceId)) return
        cloudIo.execute {
            runCatching { api.postDeviceEnvelope(deviceId, cmd, props) }
                .onFailure { e ->
                    Log.w(TAG, "$cmd failed deviceId=$deviceId: ${e.message}")
                }
        }
    }

    private fun denyIfCannotManage(id: String): Boolean {
        // An unknown id is refused with no error. A known device without manage rights posts
        // err_owner_required.
        val device = deviceById(id) ?: return true
        if (device.canManageDevice()) return false
        postCommandError(app.getString(R.string.err_owner_required))
        return true
    }

    private fun denyIfCannotControl(id: String): Boolean {
        // An unknown id is refused with no error. A known device without control rights posts
        // err_share_view_only.
        val device = deviceById(id) ?: return true
        if (device.canControlDevice()) return false
        postCommandError(app.getString(R.string.err_share_view_only))
        return true
    }

    private fun dispatchCloud(deviceId: String, controlKey: String, value: Any, revertOnFail: (() -> Unit)? = null) {
        // Only a known device without control rights stops here. An unknown id goes on to the next
        // checks.
        if (deviceById(deviceId)?.canControlDevice() == false) return
        val api = appApi
        if (api == null || !api.hasAccessToken() || !isCloudDeviceId(deviceId)) {
            Log.i(TAG, "skip cloud $controlKey deviceId=$deviceId")
            return
        }
        val connectivity = deviceById(deviceId)?.connectivity
        // A null connectivity is allowed. Any other value except "online" skips the command.
        if (connectivity != null && connectivity != "online") {
            Log.i(TAG, "skip cloud $controlKey connectivity=$connectivity")
            return
        }
        // The epoch is taken on the caller thread before the task is queued, so it follows call
        // order and not the order the tasks run.
        val epoch = commandEpoch.next(deviceId)
        cloudIo.execute {
            // One id is generated per task and reused by the single retry.
            val clientCommandId = UUID.randomUUID().toString()
            runCatching {
                api.createCommand(deviceId, controlKey, value, clientCommandId)
            }.recoverCatching { e ->
                // 网络不可用时用同一 clientCommandId 重试一次
                if (e is AuraAppException && e.code == "NETWORK_UNAVAILABLE") {
                    api.createCommand(deviceId, controlKey, value, clientCommandId)
                } else {
                    throw e
                }
            }
                .onSuccess { resp ->
                    if (!commandEpoch.isCurrent(deviceId, epoch)) {
                        Log.i(TAG, "cloud $controlKey superseded before result")
                        return@execute
                    }
                    val status = resp.optString("status")
                    val appState = AuraCommandStatus.toAppState(status)
                    val commandId = resp.optString("commandId")
                    Log.i(TAG, "cloud $controlKey id=$commandId status=$status app=$appState")
                    postCommandNotice(appState)
                    // A failed or expired command rolls back and posts an error. The radar message
                    // takes priority over the detailed text.
                    if (appState == "failed" || appState == "expired") {
                        revertOnFail?.invoke()
                        val msg = radarGradeRejectedMessage(deviceId, controlKey)
                            ?: formatCommandResultError(deviceId, controlKey, value, commandId, appState, resp)
                        postCommandError(msg)
                    }
                    // A refresh runs only for a terminal state when the response carried a
                    // commandId.
                    if (commandId.isNotBlank() && AuraCommandStatus.isTerminal(appState)) {
                        refreshDeviceIfCurrent(api, deviceId, epoch)
                    }
                }
                .onFailure { e ->
                    Log.w(TAG, "cloud $controlKey failed: ${e.message}")
                    // A stale send failure is only logged. A current one rolls back, posts
                    // "failed", posts an error and refreshes the device.
                    if (!commandEpoch.isCurrent(deviceId, epoch)) return@onFailure
                    revertOnFail?.invoke()
                    postCommandNotice("failed")
                    val msg = radarGradeRejectedMessage(deviceId, controlKey)
                        ?: formatCommandSendError(deviceId, controlKey, value, e)
                    postCommandError(msg)
                    refreshDeviceIfCurrent(api, deviceId, epoch)
                }
        }
    }

    private fun postCommandNotice(appState: String) {
        _commandNotice.value = appState
    }

    fun consumeCommandError() {
        _commandError.value = null
    }

    private fun postCommandError(detail: String) {
        _commandError.value = detail
    }

    private fun refreshDeviceIfCurrent(api: AuraAppClient, deviceId: String, epoch: Long) {
        // The epoch is checked before the fetch and again after it, because a newer command may
        // start while the request is in progress.
        if (!commandEpoch.isCurrent(deviceId, epoch)) return
        runCatching { api.getDevice(deviceId) }
            .onSuccess { view ->
                if (commandEpoch.isCurrent(deviceId, epoch)) applyAuraDeviceView(deviceId, view)
            }
            .onFailure { e ->
                Log.w(TAG, "refresh after command failed: ${e.message}")
            }
    }

    private fun radarGradeRejectedMessage(deviceId: String, controlKey: String): String? {
        // Any install-mode failure, or a level failure on a radar, shows the fixed radar message
        // in place of the detailed text.
        if (controlKey == "radar.install_mode") {
            return app.getString(R.string.radar_grade_rejected)
        }
        if (controlKey == "purifier.level") {
            val type = deviceById(deviceId)?.type
            if (type != null && type.isRadar) {
                return app.getString(R.string.radar_grade_rejected)
            }
        }
        return null
    }

    private fun formatCommandSendError(
        deviceId: String,
        controlKey: String,
        value: Any,
        error: Throwable,
    ): String = buildString {
        // Builds request, controlKey and value lines, then the HTTP status when not 0, the code,
        // the message and the traceId on its own line. The result is trimmed.
        appendLine("POST devices/$deviceId/commands")
        appendLine("controlKey=$controlKey")
        appendLine("value=$value")
        when (error) {
            is AuraAppException -> {
                if (error.httpStatus != 0) appendLine("HTTP ${error.httpStatus}")
                appendLine("code=${error.code}")
                append(error.message)
                error.traceId?.takeIf { it.isNotBlank() }?.let { appendLine().append("traceId=$it") }
            }
            else -> append(error.message ?: error.toString())
        }
    }.trim()

    private fun formatCommandResultError(
        deviceId: String,
        controlKey: String,
        value: Any,
        commandId: String,
        appState: String,
        resp: JSONObject,
    ): String = buildString {
        // Adds commandId, error, message, detail and status lines only when they are non-blank.
        appendLine("command $appState")
        appendLine("deviceId=$deviceId")
        appendLine("controlKey=$controlKey")
        appendLine("value=$value")
        if (commandId.isNotBlank()) appendLine("commandId=$commandId")
        resp.optString("error").takeIf { it.isNotBlank() }?.let { appendLine("error=$it") }
        resp.optString("message").takeIf { it.isNotBlank() }?.let { appendLine("message=$it") }
        resp.optString("detail").takeIf { it.isNotBlank() }?.let { appendLine("detail=$it") }
        resp.optString("status").takeIf { it.isNotBlank() }?.let { appendLine("status=$it") }
    }.trim()

    /**
     * A device counts as a cloud device only when its id parses as a bind id.
     */
    private fun isCloudDeviceId(deviceId: String): Boolean = DeviceIds.isBindId(deviceId)

    private fun logLocalAdd(device: SmartDevice, bindId: String?) {
        // Logs the local id and the parsed bind id. The bind id is null when the device got a
        // random UUID.
        Log.i(TAG, "local add deviceId=${device.id} bindId=$bindId; cloud bind is POST /device-claims")
    }

    private fun notifyDeviceSetChanged() {
        // Any exception from the topic sync is swallowed, so the device change itself still
        // completes.
        runCatching { AirPurifierApp.instance.syncDeviceTopicsIfReady() }
    }

    companion object {
        private const val TAG = "DeviceRepository"
        /**
         * Name of the single prefs file that holds every owner's keys.
         */
        private const val PREFS_NAME = "xinjia_devices_v1"
        /** 未登录时的 owner key。 */
        const val GUEST_KEY = "_guest"

        /** 调试：是否向设备列表追加固定 Mock（prefs）。 */
        private const val KEY_MOCK_DEVICES = "debug_mock_devices"

        /**
         * Minimum gap in milliseconds between disk writes caused by USB telemetry.
         */
        private const val USB_PERSIST_MS = 3_000L
    }
}
