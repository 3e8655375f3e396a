package com.example.air_purifier.net

/** 信封 `type` 字段的取值。 */
object WirePeer {
    /** 发往设备的包：带 `targetId=<mac>` 与 `hex` 帧。 */
    const val DEVICE = "device"

    /** 发往服务端的包。 */
    const val SERVER = "server"
}
