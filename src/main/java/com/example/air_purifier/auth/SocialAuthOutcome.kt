package com.example.air_purifier.auth

/** Outcome of a social login attempt. */
sealed class SocialAuthOutcome {
    data class Success(val token: SocialAuthToken) : SocialAuthOutcome()
    /**
     * Carries no message, so a user cancellation stays distinct from Error.
     */
    data object Cancelled : SocialAuthOutcome()
    data class Error(val message: String) : SocialAuthOutcome()
}
