/*
 * User account record whose accountId uses a non-blank phone number and otherwise falls back to
 * userId.
 */
package com.example.air_purifier.data

data class UserAccount(
    val userId: String,
    val displayName: String,
    val provider: AuthProvider = AuthProvider.PHONE,
    val phone: String? = null,
) {
    /** 手机号非空白时取手机号，否则取 userId */
    val accountId: String
        get() = phone.takeIf { !it.isNullOrBlank() } ?: userId
}
