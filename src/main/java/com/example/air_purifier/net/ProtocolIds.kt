/*
 * Supplies random message ids and second-resolution Unix timestamps for envelopes.
 */
package com.example.air_purifier.net

import java.security.SecureRandom

/** 协议层 id / 时间戳。 */
object ProtocolIds {
    private val random = SecureRandom()

    fun newId(): String {
        val bytes = ByteArray(4)
        random.nextBytes(bytes)
        // Four random bytes give an 8-character lowercase hex id.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun unixSeconds(): Long = System.currentTimeMillis() / 1000L
}
