/*
 * Publishes a bind request that links a device to a user on a topic keyed by both ids. It uses
 * at-least-once QoS and logs the topic together with the full payload.
 */
package com.example.air_purifier.mqtt

import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import org.json.JSONObject

/**
 * 用户/设备绑定。
 */
object UserDeviceBindMqtt {

    private const val TAG = "UserDeviceBindMqtt"

    fun publishBind(
        mqtt: MqttBrokerClient,
        userId: String,
        deviceId: String,
        deviceType: String,
        name: String,
        room: String,
    ) {
        val topic = MqttTopics.userDeviceBind(userId, deviceId)
        // The device's type, name and room travel only in the payload, while deviceId appears both
        // here and in the topic.
        val payload = JSONObject()
            .put("type", "bind")
            .put("reqId", MqttIds.newReqId())
            .put("deviceId", deviceId)
            .put("deviceType", deviceType)
            .put("name", name)
            .put("room", room)
            .put("ts", MqttIds.unixTs())
            .toString()
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }
}
