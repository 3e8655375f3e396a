/*
 * Holds the fixed passcode that DebugUnlockDialog compares typed input against.
 */
package com.example.air_purifier.ui.debug

/**
 * 调试态口令。
 */
object DebugUnlock {
    const val DEFAULT_PASSWORD = "20220511"
}
