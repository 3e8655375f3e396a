/*
 * Supplies the protocol version, short random request ids and timestamps in whole Unix seconds.
 */
package com.example.air_purifier.mqtt

import java.util.UUID

object MqttIds {
    const val VERSION = "1.0"

    fun newReqId(): String {
        val raw = UUID.randomUUID().toString().replace("-", "")
        return "req-" + raw.take(8)
    }

    fun unixTs(): Long = System.currentTimeMillis() / 1000L
}
