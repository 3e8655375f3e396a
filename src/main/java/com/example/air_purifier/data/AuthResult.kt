/*
 * Outcome of an authentication attempt: either the signed-in account or an error message.
 */
package com.example.air_purifier.data

sealed class AuthResult {
    data class Success(val account: UserAccount) : AuthResult()
    data class Error(val message: String) : AuthResult()
}
