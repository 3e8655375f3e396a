/*
 * Publishes one WebSocket status driven by a count of open connections. wsOpen increments the
 * count and marks the status Connected. wsClosed decrements the count, floored at zero. It reports
 * Disconnected only when the count reaches zero and no failure is showing. wsFailed applies only
 * while nothing is open. wsConnecting never downgrades Connected.
 */
package com.example.air_purifier.net

import java.util.concurrent.atomic.AtomicInteger

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * WebSocket 连接状态，按已打开连接的计数驱动。
 */
object AppLinkStatus {
    private val _ws = MutableStateFlow<CloudConnectionState>(CloudConnectionState.Disconnected)
    val ws: StateFlow<CloudConnectionState> = _ws.asStateFlow()

    /**
     * Opens minus closes, never below zero.
     */
    private val opens = AtomicInteger(0)

    fun wsConnecting() {
        if (_ws.value !is CloudConnectionState.Connected) {
            _ws.value = CloudConnectionState.Connecting
        }
    }

    fun wsOpen() {
        opens.incrementAndGet()
        _ws.value = CloudConnectionState.Connected("ws")
    }

    fun wsFailed(message: String) {
        // A failure on one socket does not hide another socket that is still open.
        if (opens.get() == 0) {
            _ws.value = CloudConnectionState.Failed(message)
        }
    }

    fun wsClosed() {
        // Example: with two open, one close leaves 1 and the status stays Connected. A stray close
        // at 0 stays 0.
        if (opens.updateAndGet { (it - 1).coerceAtLeast(0) } == 0) {
            // Keeps the failure message visible after the socket closes.
            if (_ws.value !is CloudConnectionState.Failed) {
                _ws.value = CloudConnectionState.Disconnected
            }
        }
    }
}
