package com.example.air_purifier.auth

import com.example.air_purifier.data.AuthProvider

/**
 * Result of a completed social-platform authorization: who the user is on the
 * platform plus the platform-side token material.
 *
 * - [openId] is the platform unique user id.
 * - [authCode] is the platform authorization code, when the platform hands one back.
 */
data class SocialAuthToken(
    val provider: AuthProvider,
    val openId: String,
    val displayName: String,
    val authCode: String? = null,
)
