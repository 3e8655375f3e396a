/*
 * Builds property-set and query requests for a device as JSON envelopes and publishes them with
 * at-least-once delivery. The power, level and night-light helpers put only their own fields into
 * params and share publishSet, so each message names only the properties it changes. publishQuery
 * uses a separate service topic and method.
 */
package com.example.air_purifier.mqtt

import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import org.json.JSONObject

object DeviceControlMqtt {
    private const val TAG = "DeviceControlMqtt"
    private const val METHOD = "thing.property.set"

    fun publishPower(mqtt: MqttBrokerClient, deviceId: String, poweredOn: Boolean) {
        val params = JSONObject().put("poweredOn", poweredOn)
        publishSet(mqtt, deviceId, params)
    }

    fun publishLevel(mqtt: MqttBrokerClient, deviceId: String, level: Int) {
        val params = JSONObject().put("level", level)
        publishSet(mqtt, deviceId, params)
    }

    /**
     * Both night-light fields always travel in one message, so the on/off state is never sent
     * without a brightness.
     */
    fun publishNightLight(mqtt: MqttBrokerClient, deviceId: String, nightLightOn: Boolean, nightLightBrightness: Int) {
        val params = JSONObject()
            .put("nightLightOn", nightLightOn)
            .put("nightLightBrightness", nightLightBrightness)
        publishSet(mqtt, deviceId, params)
    }

    private fun publishSet(mqtt: MqttBrokerClient, deviceId: String, params: JSONObject) {
        val topic = MqttTopics.propertySet(deviceId)
        // This envelope has the same shape as the one DeviceAlarmMqtt builds and differs only in
        // method and topic.
        val payload = JSONObject()
            .put("id", MqttIds.newReqId())
            .put("version", MqttIds.VERSION)
            .put("method", METHOD)
            .put("params", params)
            .put("ts", MqttIds.unixTs())
            .toString()
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }

    /**
     * The target defaults to "all", and any other value is passed through unchecked.
     */
    fun publishQuery(mqtt: MqttBrokerClient, deviceId: String, target: String = "all") {
        val topic = MqttTopics.serviceQuery(deviceId)
        val payload = JSONObject()
            .put("id", MqttIds.newReqId())
            .put("version", MqttIds.VERSION)
            .put("method", "thing.service.query")
            .put("params", JSONObject().put("target", target))
            .put("ts", MqttIds.unixTs())
            .toString()
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }
}
