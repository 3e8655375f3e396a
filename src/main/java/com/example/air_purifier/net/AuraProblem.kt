/*
 * Turns a server error response into an AuraAppException and maps such exceptions to Chinese text
 * for the login, sharing and binding screens. fromResponse reads the body as JSON and takes the
 * code, message and trace id from alternative keys, each with a fallback. parseRetryAfter turns a
 * raw retry value into the retryAfterSeconds it expects. Each map function compares the exception
 * code case-insensitively and falls back to the server message for unknown codes.
 */
package com.example.air_purifier.net

import android.content.Context
import com.example.air_purifier.R
import java.util.Locale
import org.json.JSONObject

/**
 * 统一解析服务端返回的错误体。
 */
object AuraProblem {

    /**
     * A body that is not JSON leaves json null, so every field falls back: status 429 with body
     * "oops" and no fallbacks gives code RATE_LIMIT_EXCEEDED and message "HTTP 429".
     */
    fun fromResponse(
        httpStatus: Int,
        body: String,
        retryAfterSeconds: Int? = null,
        fallbackCode: String? = null,
        fallbackMessage: String? = null,
    ): AuraAppException {
        val json = runCatching { JSONObject(body) }.getOrNull()
        // optString returns "" for a missing key, so the order is "code", then "error", then
        // fallbackCode, then a code derived from the status.
        val code = json?.optString("code").orEmpty().ifBlank {
            json?.optString("error").orEmpty()
        }.ifBlank {
            fallbackCode ?: defaultCode(httpStatus)
        }
        // Message precedence is "detail", then "message", then "title", then fallbackMessage or
        // "HTTP <status>".
        val message = json?.optString("detail").orEmpty().ifBlank {
            json?.optString("message").orEmpty()
        }.ifBlank {
            json?.optString("title").orEmpty()
        }.ifBlank {
            fallbackMessage ?: "HTTP $httpStatus"
        }
        // Both camelCase and snake_case keys are accepted; a blank result becomes null rather than
        // "".
        val traceId = json?.optString("traceId").orEmpty().ifBlank {
            json?.optString("trace_id").orEmpty()
        }.takeIf { it.isNotBlank() }
        return AuraAppException(
            code = code,
            message = message,
            httpStatus = httpStatus,
            retryAfterSeconds = retryAfterSeconds,
            traceId = traceId,
        )
    }

    /**
     * Only positive whole seconds are kept: " 30 " gives 30, while "0", "-5", a date or any other
     * non-numeric text gives null.
     */
    fun parseRetryAfter(raw: String?): Int? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return null
        return trimmed.toIntOrNull()?.takeIf { it > 0 }
    }

    /**
     * The rate-limit text names the wait only when retryAfterSeconds is positive; otherwise it
     * shows a generic "try later" line.
     */
    fun mapAuthMessage(exception: AuraAppException): String = when (exception.code.uppercase(Locale.ROOT)) {
        "INSTALLATION_REQUIRED",
        "AUTH_REQUIRED",
        "INSTALLATION_BOOTSTRAP_REQUIRED",
        -> "安装凭证失败。获取验证码前要先向当前服务器注册安装实例（bootstrap 默认 dev-installation）。切换局域网后请重试；若仍失败，请确认本机 AURA 已开 DevelopmentMode，或 APP_INSTALLATION_BEARER 与 App 调试页 bootstrap 一致。"
        "RATE_LIMIT_EXCEEDED" -> exception.retryAfterSeconds?.takeIf { it > 0 }?.let {
            "请等待 $it 秒后重试。"
        } ?: "请稍后再获取验证码。"
        "OTP_INVALID" -> "验证码错误。"
        "OTP_EXPIRED" -> "验证码已过期，请重新获取。"
        "INVALID_PHONE" -> "请输入有效的大陆手机号。"
        "RECENT_AUTH_REQUIRED" -> "释放设备前需要重新验证登录。"
        "VALIDATION_ERROR" -> if (looksLikePhoneValidation(exception.message)) {
            "请输入有效的大陆手机号。"
        } else {
            // Validation messages that are not about the phone number are shown exactly as the
            // server sent them.
            exception.message
        }
        else -> exception.message
    }

    /**
     * SHARE_VIEW_ONLY and SHARE_FORBIDDEN share one string, which is also the fallback for an
     * unknown code with a blank message.
     */
    fun mapShareMessage(exception: AuraAppException, context: Context): String =
        when (exception.code.uppercase(Locale.ROOT)) {
            "SHARE_NOT_FOUND" -> context.getString(R.string.err_share_missing)
            "SHARE_NOT_PENDING" -> context.getString(R.string.err_share_handled)
            "SHARE_ALREADY_OPEN" -> context.getString(R.string.err_share_duplicate)
            "SHARE_REGION_MISMATCH" -> context.getString(R.string.err_share_region)
            "SHARE_SELF_INVITE" -> context.getString(R.string.err_share_self)
            "OWNER_REQUIRED" -> context.getString(R.string.err_owner_required)
            "SHARE_VIEW_ONLY" -> context.getString(R.string.err_share_forbidden)
            "SHARE_FORBIDDEN" -> context.getString(R.string.err_share_forbidden)
            "INVALID_PHONE" -> context.getString(R.string.err_phone_11)
            else -> exception.message.ifBlank { context.getString(R.string.err_share_forbidden) }
        }

    /**
     * For VALIDATION_ERROR, a blank or phone-worded server message is replaced with generic bind
     * text; other messages pass through.
     */
    fun mapBindMessage(exception: AuraAppException): String =
        when (exception.code.uppercase(Locale.ROOT)) {
            "ALREADY_BOUND" -> AuraBindPayload.mapMessage("already_bound")
            "INVALID_DEVICE_ID", "INVALID_DEVICEID" ->
                AuraBindPayload.mapMessage("invalid_deviceId")
            "INSTALLATION_REQUIRED", "AUTH_REQUIRED", "INSTALLATION_BOOTSTRAP_REQUIRED" ->
                "安装凭证失败，请检查云端配置。"
            "VALIDATION_ERROR" -> exception.message.takeIf { it.isNotBlank() && !looksLikePhoneValidation(it) }
                ?: "绑定参数无效，请检查设备标识后重试。"
            else -> exception.message
        }

    /**
     * This is a plain substring test on lowercased text: "Phone must be E.164" matches, and the
     * Chinese word is unaffected by lowercasing.
     */
    private fun looksLikePhoneValidation(raw: String): Boolean {
        val lower = raw.lowercase(Locale.ROOT)
        return "手机" in lower || "phone" in lower || "e.164" in lower
    }

    /**
     * Used only when neither the body nor the caller supplies a code: 500 gives "HTTP_500", and
     * 401 gives AUTH_REQUIRED, which the map functions report as an installation credential
     * failure.
     */
    private fun defaultCode(httpStatus: Int): String = when (httpStatus) {
        401 -> "AUTH_REQUIRED"
        403 -> "FORBIDDEN"
        404 -> "NOT_FOUND"
        409 -> "CONFLICT"
        422 -> "VALIDATION_ERROR"
        429 -> "RATE_LIMIT_EXCEEDED"
        else -> "HTTP_$httpStatus"
    }
}
