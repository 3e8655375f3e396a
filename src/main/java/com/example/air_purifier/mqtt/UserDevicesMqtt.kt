/*
 * Publishes a pull request for a user's bound device list on that user's devices topic with
 * at-least-once QoS, logging the full payload.
 */
package com.example.air_purifier.mqtt

import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import org.json.JSONObject

/**
 * 绑定设备列表拉取。
 */
object UserDevicesMqtt {

    private const val TAG = "UserDevicesMqtt"

    /**
     * sinceTs defaults to 0 and is sent unchanged in the payload.
     */
    fun publishPull(mqtt: MqttBrokerClient, userId: String, sinceTs: Long = 0L) {
        val topic = MqttTopics.userDevices(userId)
        val payload = JSONObject()
            .put("type", "pull")
            .put("reqId", MqttIds.newReqId())
            .put("sinceTs", sinceTs)
            .put("ts", MqttIds.unixTs())
            .toString()
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }
}
