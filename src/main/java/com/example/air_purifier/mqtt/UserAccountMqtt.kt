/*
 * Builds JSON account requests (register, phone login, OAuth login, profile update, logout) and
 * publishes each with at-least-once QoS. Every payload carries a fresh reqId and a ts from
 * MqttIds. Register and phone login take the phone number as the user id; the other requests get
 * the user id from the caller. All but logout go through the private publish onto the user's
 * account topic, which keeps the payload out of the log; logout goes to the session topic instead.
 */
package com.example.air_purifier.mqtt

import android.util.Log
import com.hivemq.client.mqtt.datatypes.MqttQos
import org.json.JSONObject

/**
 * App 账号中心 MQTT 发布。
 */
object UserAccountMqtt {

    private const val TAG = "UserAccountMqtt"

    fun publishRegister(mqtt: MqttBrokerClient, phone: String, passwordHash: String, displayName: String) {
        // The phone number serves as the userId that selects the account topic.
        val userId = phone
        val payload = JSONObject()
            .put("type", "register")
            .put("provider", "phone")
            .put("reqId", MqttIds.newReqId())
            .put("phone", phone)
            .put("passwordHash", passwordHash)
            .put("displayName", displayName)
            .put("ts", MqttIds.unixTs())
            .toString()
        publish(mqtt, userId, payload)
    }

    fun publishLogin(mqtt: MqttBrokerClient, phone: String, passwordHash: String) {
        val userId = phone
        val payload = JSONObject()
            .put("type", "login")
            .put("provider", "phone")
            .put("reqId", MqttIds.newReqId())
            .put("phone", phone)
            .put("passwordHash", passwordHash)
            .put("ts", MqttIds.unixTs())
            .toString()
        publish(mqtt, userId, payload)
    }

    fun publishOAuthLogin(
        mqtt: MqttBrokerClient,
        userId: String,
        provider: String,
        openId: String,
        displayName: String,
        authCode: String?,
    ) {
        // A null authCode is written as JSON null, so the key is kept rather than dropped as a
        // plain null put would do.
        val payload = JSONObject()
            .put("type", "login")
            .put("provider", provider)
            .put("reqId", MqttIds.newReqId())
            .put("openId", openId)
            .put("displayName", displayName)
            .put("authCode", authCode ?: JSONObject.NULL)
            .put("ts", MqttIds.unixTs())
            .toString()
        publish(mqtt, userId, payload)
    }

    fun publishUpdateProfile(mqtt: MqttBrokerClient, userId: String, phone: String?, displayName: String) {
        // A null phone becomes JSON null in the same way, so updateProfile always sends the phone
        // key.
        val payload = JSONObject()
            .put("type", "updateProfile")
            .put("reqId", MqttIds.newReqId())
            .put("phone", phone ?: JSONObject.NULL)
            .put("displayName", displayName)
            .put("ts", MqttIds.unixTs())
            .toString()
        publish(mqtt, userId, payload)
    }

    fun publishLogout(mqtt: MqttBrokerClient, userId: String) {
        val topic = MqttTopics.userSession(userId)
        val payload = JSONObject()
            .put("type", "logout")
            .put("reqId", MqttIds.newReqId())
            .put("ts", MqttIds.unixTs())
            .toString()
        // Unlike the account requests, logout logs its full payload, which holds only type, reqId
        // and ts.
        Log.i(TAG, "publish $topic $payload")
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }

    private fun publish(mqtt: MqttBrokerClient, userId: String, payload: String) {
        val topic = MqttTopics.userAccount(userId)
        // payload 含密码哈希 / 授权码，不写入日志
        Log.i(TAG, "publish $topic")
        // AT_LEAST_ONCE lets the broker deliver the same message more than once.
        mqtt.publish(topic, payload, MqttQos.AT_LEAST_ONCE)
    }
}
