package com.example.air_purifier.mqtt

/** 本机调试信息。 */
data class OtaLocalDebug(
    val mac: String,
    val uuid: String,
    val language: String,
    val flashSize: Long,
    val freeHeap: String,
    val chipModelName: String,
    val cpuCores: Int,
    val sdkInt: Int,
    val cpuFeatures: Int,
    val versionName: String,
    val compileTime: String,
    val androidVersion: String,
    val signerSha256: String,
    val displayWidth: Int,
    val displayHeight: Int,
    val boardName: String,
    val ip: String,
    val rssi: Int?,
    val channel: Int?
)
