package com.example.air_purifier.data

/**
 * 毫米波雷达数据来源模式。
 *
 * - MQTT  ：数据由云端下发。
 * - USB   ：数据从本机 USB 口读取。
 */
enum class RadarLinkMode(val label: String, val hint: String) {
    /**
     * label is the short mode name, and hint is the longer one-line description.
     */
    MQTT("云下发", "由云端下发生命体征"),
    USB("本机 USB", "从本机 USB 口读取雷达数据")
}
