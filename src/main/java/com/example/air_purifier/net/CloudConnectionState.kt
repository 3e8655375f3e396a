/*
 * Models the cloud link as one of four states, and only Connected counts as a live realtime
 * channel.
 */
package com.example.air_purifier.net

sealed class CloudConnectionState {
    data object Disconnected : CloudConnectionState() {
        override fun toString(): String = "Disconnected"
    }

    data object Connecting : CloudConnectionState() {
        override fun toString(): String = "Connecting"
    }

    /** 实时通道已连通；[via] 标记所用通道，默认 `ws`。 */
    data class Connected(val via: String = "ws") : CloudConnectionState()

    data class Failed(val message: String) : CloudConnectionState()

    /**
     * This is true for Connected with any via value. Connecting and Failed both read false.
     */
    val isRealtimeLive: Boolean
        get() = this is Connected
}
