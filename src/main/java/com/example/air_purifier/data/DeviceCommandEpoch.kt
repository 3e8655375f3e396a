package com.example.air_purifier.data

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * 为每次设备控制操作分配单调递增 epoch，并记录每个设备最新的 epoch。
 * [isCurrent] 用于判断某个 epoch 是否仍是该设备的最新操作。
 */
class DeviceCommandEpoch {
    private val seq = AtomicLong(0)
    private val latest = ConcurrentHashMap<String, Long>()

    /**
     * Tokens are unique across all devices. A newer call for the same device makes its earlier
     * tokens stale.
     */
    fun next(deviceId: String): Long {
        val token = seq.incrementAndGet()
        // The larger token stays, whichever of two racing calls writes last.
        latest.merge(deviceId, token, ::maxOf)
        return token
    }

    /**
     * An unknown device has no entry, so this returns false.
     */
    fun isCurrent(deviceId: String, token: Long): Boolean = latest[deviceId] == token
}
