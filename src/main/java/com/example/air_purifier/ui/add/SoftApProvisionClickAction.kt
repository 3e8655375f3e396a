/*
 * Lists the three outcomes softApProvisionClickAction picks when SoftAP provisioning starts.
 */
package com.example.air_purifier.ui.add

enum class SoftApProvisionClickAction {
    START_NOW,
    AUTO_CONNECT,
    SELECT_SSID
}
