/*
 * Ties cached device data and MQTT subscriptions to the signed-in user. start or bind records the
 * user id, switches the device repository to that owner and subscribes report topics; unbind
 * returns to the guest cache. refreshDevices pulls the cloud device list on the IO dispatcher,
 * throttled by the last success time. onEnterDevice refreshes one device's detail and sounds, and
 * each step fails on its own without stopping the rest. Fields are @Volatile because IO coroutines
 * read and write them while bind and unbind may run on other threads.
 */
package com.example.air_purifier.data

import android.util.Log
import com.example.air_purifier.mqtt.MqttBrokerClient
import com.example.air_purifier.mqtt.MqttTopics
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bind AuraApp userId after login and refresh device list from the cloud.
 */
class SessionSync(
    private val appApi: AuraAppClient,
    private val devices: DeviceRepository,
    private val accounts: AccountRepository,
    private val shares: ShareRepository,
    private val mqtt: MqttBrokerClient,
) {
    /**
     * Null while unbound; topic sync and list refresh both require it.
     */
    @Volatile
    private var boundUserId: String? = null

    /**
     * Set only on success, so a failed pull can be retried at once.
     */
    @Volatile
    private var lastListRefreshAtMs: Long = 0L

    /**
     * Returned to throttled callers in place of a new request.
     */
    @Volatile
    private var lastListRefreshCount: Int = 0

    /**
     * Subscribes the bound user's and each device's report topics. The first subscribe starts the
     * MQTT link (OTA, then the broker); once connected, the client resubscribes the whole set.
     */
    fun syncDeviceTopics() {
        // Without a bound user nothing is subscribed; bind calls this again once an id is set.
        val uid = boundUserId ?: return
        mqtt.subscribe(MqttTopics.userDevicesAck(uid))
        // Covers only the devices held in the repository when this runs.
        devices.devices.value.forEach { device ->
            mqtt.subscribe(MqttTopics.propertyPost(device.id))
            mqtt.subscribe(MqttTopics.telemetry(device.id))
        }
    }

    /** Binds when signed in with an access token, otherwise unbinds. */
    fun start(userId: String?) {
        // A user id without an access token is treated as signed out.
        if (userId.isNullOrBlank() || !appApi.hasAccessToken()) {
            unbind()
            return
        }
        bind(userId)
    }

    /** Bind local cache namespace to this account. */
    fun bind(userId: String) {
        // Trimming makes " abc " and "abc" bind the same owner; an all-blank id unbinds.
        val id = userId.trim()
        if (id.isBlank()) {
            unbind()
            return
        }
        boundUserId = id
        devices.bindOwner(id)
        Log.i(TAG, "bound userId=$id")
        syncDeviceTopics()
    }

    /** Pull device list from AuraApp, at most once per LIST_REFRESH_GAP_MS. */
    suspend fun refreshDevices(): Result<Int> = withContext(Dispatchers.IO) {
        if (boundUserId.isNullOrBlank() || !appApi.hasAccessToken()) {
            return@withContext Result.failure(IllegalStateException("not signed in"))
        }
        val now = System.currentTimeMillis()
        // Example: after a success at 10_000 ms, a call at 11_500 returns the cached count (1_500
        // < 2_000), while a call at 12_000 makes a new request.
        if (now - lastListRefreshAtMs < LIST_REFRESH_GAP_MS) {
            return@withContext Result.success(lastListRefreshCount)
        }
        try {
            val summaries = appApi.listDevices()
            devices.mergeAuraSummaries(summaries)
            // Share refresh failures are only logged, so the device count still succeeds.
            runCatching { shares.refreshFromCloud() }
                .onFailure { Log.w(TAG, "refresh shares: ${it.message}") }
            lastListRefreshAtMs = now
            lastListRefreshCount = summaries.size
            Result.success(summaries.size)
        } catch (e: AuraAppException) {
            Log.w(TAG, "list devices failed: ${e.message}")
            Result.failure(e)
        }
    }

    fun unbind() {
        // Later refreshDevices calls fail with "not signed in" until bind runs again.
        boundUserId = null
        devices.bindOwner(null) // guest cache only
        Log.i(TAG, "unbound, guest cache")
    }

    /** Open device detail: refresh cloud state + alarm sounds. */
    suspend fun onEnterDevice(deviceId: String) {
        // Unlike refreshDevices, this needs only a token, not a bound user.
        if (deviceId.isBlank() || !appApi.hasAccessToken()) return
        withContext(Dispatchers.IO) {
            // Each cloud call has its own runCatching, so one failure does not skip the later
            // calls.
            runCatching {
                val detail = appApi.getDevice(deviceId)
                devices.applyAuraDeviceView(deviceId, detail)
            }.onFailure { Log.w(TAG, "refresh device $deviceId: ${it.message}") }
            runCatching { appApi.queryDeviceAll(deviceId) }
                .onFailure { Log.w(TAG, "get all $deviceId: ${it.message}") }
            // The device is read after applyAuraDeviceView, so its type reflects the fresh detail
            // when that call succeeded.
            val device = devices.deviceById(deviceId)
            // Radar devices skip both alarm-sound requests.
            if (device?.type?.isRadar == true) return@withContext
            // Fetched sounds are stored in the repository. Failures flagged isPendingRoute are
            // dropped without a log.
            runCatching { appApi.listAlarmSounds(deviceId, true) }
                .onSuccess { devices.applyAuraSounds(deviceId, it) }
                .onFailure { e ->
                    if ((e as? AuraAppException)?.isPendingRoute == true) return@onFailure
                    Log.w(TAG, "list sounds $deviceId: ${e.message}")
                }
            runCatching { appApi.queryDeviceSounds(deviceId) }
                .onFailure { Log.w(TAG, "get sounds $deviceId: ${it.message}") }
        }
    }

    companion object {
        private const val TAG = "SessionSync"
        /**
         * This is the minimum gap between cloud list pulls.
         */
        private const val LIST_REFRESH_GAP_MS = 2_000L
    }
}
