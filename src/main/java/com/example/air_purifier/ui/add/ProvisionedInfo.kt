/*
 * Holds a provisioned device's BSSID and IP, both defaulting to empty.
 */
package com.example.air_purifier.ui.add

data class ProvisionedInfo(val bssid: String = "", val ip: String = "")
