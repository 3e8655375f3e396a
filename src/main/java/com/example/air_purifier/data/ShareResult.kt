/*
 * Result of a share operation: the created DeviceShare, or an error message.
 */
package com.example.air_purifier.data

sealed class ShareResult {
    data class Success(val share: DeviceShare) : ShareResult()
    data class Error(val message: String) : ShareResult()
}
