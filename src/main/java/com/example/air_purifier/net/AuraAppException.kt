/*
 * Carries an app-level error code with HTTP status, retry delay and trace id. The flags classify
 * missing routes (404 or 405), unavailable history and demands for recent authentication.
 */
package com.example.air_purifier.net

class AuraAppException(
    val code: String,
    override val message: String,
    val httpStatus: Int = 0,
    val retryAfterSeconds: Int? = null,
    val traceId: String? = null
) : Exception(message) {

    val isPendingRoute: Boolean get() = httpStatus == 404 || httpStatus == 405

    val isHistoryUnavailable: Boolean
        get() = httpStatus == 501 || isPendingRoute || code.equals("NOT_IMPLEMENTED", ignoreCase = true)

    val isRecentAuthRequired: Boolean
        get() = code.equals("RECENT_AUTH_REQUIRED", ignoreCase = true)
}
