package com.example.air_purifier.mqtt

/**
 * OTA 查询结果
 *
 * - [Ready]：拿到 MQTT 凭据
 * - [Failed]：未拿到 MQTT 凭据，携带错误信息
 * - [NeedsCustomerService]：设备需联系客服，UI 展示 [NeedsCustomerService.userMessage]
 */
sealed class OtaResult {
    /** 拿到 MQTT 凭据。 */
    data class Ready(val mqtt: OtaMqttCredentials) : OtaResult()

    /** 未拿到 MQTT 凭据，[message] 携带错误信息。 */
    data class Failed(val message: String) : OtaResult()

    /**
     * 设备需联系客服。
     * UI 展示 [userMessage]。
     */
    data class NeedsCustomerService(
        /** 服务器返回的 code。 */
        val code: String,
        /** 服务器原始 message。 */
        val serverMessage: String,
        /** 服务器返回的 challenge。 */
        val challenge: String,
        /** 给用户看的文案，默认为 [USER_MESSAGE]。 */
        val userMessage: String = USER_MESSAGE,
    ) : OtaResult()

    /**
     * Every NeedsCustomerService built without a userMessage shows this same text, whatever code
     * or serverMessage the server returned, so editing it changes all those prompts.
     */
    companion object {
        /** 给用户的统一提示语。 */
        const val USER_MESSAGE = "设备未激活，请联系客服"
    }
}
