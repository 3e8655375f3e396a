package com.example.air_purifier.provision

/**
 * Diagnostic picture of the phone's current Wi-Fi connection.
 */
sealed class WifiDiagnose {
    /**
     * Each diagnosis is exactly one of these cases, so exhaustive `when` expressions must handle
     * all five.
     */
    data object NotConnected : WifiDiagnose()

    data object LocationPermissionDenied : WifiDiagnose()

    data object LocationServiceOff : WifiDiagnose()

    /** Connected, with the details of the current network. */
    data class Ok(val wifi: ConnectedWifiInfo) : WifiDiagnose()

    data object SsidUnavailable : WifiDiagnose()
}
