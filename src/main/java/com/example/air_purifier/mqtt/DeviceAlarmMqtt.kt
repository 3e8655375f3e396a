/*
 * Turns alarm create, delete and enable commands into JSON request envelopes and publishes each
 * one on its own per-device topic with at-least-once delivery. Each envelope carries a fresh short
 * request id, the protocol version, the method name, the params object and a timestamp in seconds.
 * alarmToJson is public, so the same alarm shape can be built without publishing it.
 */
package com.example.air_purifier.mqtt

import android.util.Log
import com.example.air_purifier.data.DeviceAlarm
import com.hivemq.client.mqtt.datatypes.MqttQos
import org.json.JSONArray
import org.json.JSONObject

object DeviceAlarmMqtt {
    private const val TAG = "DeviceAlarmMqtt"
    fun publishUpsert(mqtt: MqttBrokerClient, deviceId: String, alarm: DeviceAlarm) {
        val topic = MqttTopics.alarmUpsert(deviceId)
        val params = JSONObject().put("alarm", alarmToJson(alarm))
        val payload = envelope("thing.service.alarmUpsert", params)
        Log.i(TAG, "publish $topic $payload")
        // At-least-once delivery means the device may receive the same command more than once.
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }

    fun publishDelete(mqtt: MqttBrokerClient, deviceId: String, alarmId: String) {
        val topic = MqttTopics.alarmDelete(deviceId)
        val params = JSONObject().put("alarmId", alarmId)
        val payload = envelope("thing.service.alarmDelete", params)
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }

    fun publishEnable(mqtt: MqttBrokerClient, deviceId: String, alarmId: String, enabled: Boolean) {
        val topic = MqttTopics.alarmEnable(deviceId)
        val params = JSONObject().put("alarmId", alarmId).put("enabled", enabled)
        val payload = envelope("thing.service.alarmEnable", params)
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }

    fun alarmToJson(alarm: DeviceAlarm): JSONObject {
        val daysArr = JSONArray()
        // Sorting keeps the array order stable for the same set of days, so {5, 1, 3} is sent as
        // [1, 3, 5].
        alarm.days.sorted().forEach { daysArr.put(it) }
        val o = JSONObject()
            .put("id", alarm.id)
            .put("enabled", alarm.enabled)
            .put("hour", alarm.hour)
            .put("minute", alarm.minute)
            .put("label", alarm.label)
            .put("days", daysArr)
            .put("soundEnabled", alarm.soundEnabled)
            .put("purifierEnabled", alarm.purifierEnabled)
            .put("purifierMode", alarm.purifierMode)
            .put("nightLightEnabled", alarm.nightLightEnabled)
            .put("nightLightBrightness", alarm.nightLightBrightness)
        // When soundName is blank, the key is left out entirely rather than sent with a whitespace
        // value.
        if (alarm.soundName.isNotBlank()) o.put("soundName", alarm.soundName)
        return o
    }

    private fun envelope(method: String, params: JSONObject): String {
        return JSONObject()
            .put("id", MqttIds.newReqId())
            .put("version", MqttIds.VERSION)
            .put("method", method)
            .put("params", params)
            .put("ts", MqttIds.unixTs())
            .toString()
    }
}
