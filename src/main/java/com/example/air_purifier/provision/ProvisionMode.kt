/*
 * Lists the four provisioning modes. Each mode carries a Chinese title and a description that say
 * what the phone and the device must do.
 */
package com.example.air_purifier.provision

/** 配网模式 */
enum class ProvisionMode(
    val title: String,
    val description: String,
) {
    ONLINE(
        title = "在线设备添加",
        description = "设备已连上云端时，扫码或手动填写设备 ID 并命名后绑定",
    ),
    USB(
        title = "USB",
        description = "用数据线连接雷达，扫描并选择本机 USB 口作为数据来源",
    ),
    SOFT_AP(
        title = "AP 配网",
        description = "手机先连设备热点，再把家中 Wi-Fi 账号下发给设备",
    ),
    SMART_CONFIG(
        title = "一键配置",
        description = "手机连家中 Wi-Fi，向设备广播家中 Wi-Fi 密码",
    ),
}
