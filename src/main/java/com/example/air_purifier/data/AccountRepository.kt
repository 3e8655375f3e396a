/*
 * Keeps the signed-in account in private SharedPreferences and mirrors it in a StateFlow that
 * callers observe. Phone-code and WeChat sign-in run on the IO dispatcher: they call the cloud
 * client, fetch the profile, then hand off to persistSession, which writes the prefs and replaces
 * the flow value together. At construction the stored session is read back, but a non-local
 * session is restored only if the client still holds an access token. Display names are stored per
 * user id under their own keys, so clearing the session keys leaves them in place. Companion
 * helpers normalize, validate, mask and convert mainland numbers.
 */
package com.example.air_purifier.data

import android.content.Context
import android.util.Log
import com.example.air_purifier.R
import com.example.air_purifier.auth.SocialAuthToken
import com.example.air_purifier.i18n.labelRes
import com.example.air_purifier.net.AuraAppClient
import com.example.air_purifier.net.AuraAppException
import com.example.air_purifier.net.AuraPhoneChallenge
import com.example.air_purifier.net.AuraProblem
import com.example.air_purifier.net.AuraUserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * With a null appApi, the phone, WeChat and challenge calls fail with err_cloud_unavailable, and
 * readSession restores only sessions marked local.
 */
class AccountRepository(
    context: Context,
    private val appApi: AuraAppClient? = null,
) {
    private val appContext = context.applicationContext
    private val prefs =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * readSession runs while the object is being built, so prefs must be declared above this line
     * or it would still be null here.
     */
    private val _currentUser = MutableStateFlow(readSession())
    val currentUser: StateFlow<UserAccount?> = _currentUser.asStateFlow()

    suspend fun requestPhoneOtp(phone: String): Result<AuraPhoneChallenge> = withContext(Dispatchers.IO) {
        val normalized = normalizePhone(phone)
        val error = validatePhone(appContext, normalized)
        if (error != null) {
            return@withContext Result.failure(IllegalArgumentException(error))
        }
        val api = appApi ?: return@withContext Result.failure(
            IllegalStateException(appContext.getString(R.string.err_cloud_unavailable)),
        )
        try {
            // The number is sent in E.164 form, e.g. "138 0013 8000" normalizes to "13800138000"
            // and is sent as "+8613800138000".
            Result.success(api.requestPhoneOtp(toE164(normalized)))
        } catch (e: AuraAppException) {
            // The API error is rebuilt with a user-facing message but keeps code, HTTP status,
            // retry-after and trace id, so callers can still show a cooldown.
            Result.failure(
                AuraAppException(
                    code = e.code,
                    message = AuraProblem.mapAuthMessage(e),
                    httpStatus = e.httpStatus,
                    retryAfterSeconds = e.retryAfterSeconds,
                    traceId = e.traceId,
                ),
            )
        }
    }

    /**
     * The code is checked first, then the profile is fetched; the session is stored only after
     * both calls succeed, so a failed profile fetch leaves the user signed out.
     */
    suspend fun verifyPhoneOtp(phone: String, challengeId: String, code: String): AuthResult =
        withContext(Dispatchers.IO) {
            val normalized = normalizePhone(phone)
            val error = validatePhone(appContext, normalized)
            if (error != null) {
                return@withContext AuthResult.Error(error)
            }
            if (challengeId.isBlank() || code.isBlank()) {
                return@withContext AuthResult.Error(appContext.getString(R.string.err_otp_required))
            }
            val api = appApi
                ?: return@withContext AuthResult.Error(appContext.getString(R.string.err_cloud_unavailable))
            try {
                api.verifyPhoneOtp(challengeId, code.trim())
                val profile = api.getProfile()
                // A blank server id falls back to "phone:" plus the normalized number, and a blank
                // name falls back to defaultName built from the last four digits.
                persistSession(
                    userId = profile.userId.ifBlank { "phone:$normalized" },
                    displayName = profile.displayName.ifBlank { defaultName(appContext, normalized) },
                    provider = AuthProvider.PHONE,
                    phone = normalized,
                )
                // persistSession has just assigned the flow, so the value read here is the new
                // account.
                AuthResult.Success(currentUser.value!!)
            } catch (e: AuraAppException) {
                AuthResult.Error(AuraProblem.mapAuthMessage(e))
            }
        }

    /** 密码注册/登录已停用，提示改用手机号验证码 */
    fun register(phone: String, password: String, displayName: String): AuthResult {
        return AuthResult.Error(appContext.getString(R.string.err_use_phone_otp))
    }

    fun login(phone: String, password: String): AuthResult {
        return AuthResult.Error(appContext.getString(R.string.err_use_phone_otp))
    }

    /**
     * Only WeChat tokens lead to a sign-in; Google and phone tokens get the hint to use the phone
     * code.
     */
    suspend fun loginSocial(token: SocialAuthToken): AuthResult = withContext(Dispatchers.IO) {
        when (token.provider) {
            AuthProvider.WECHAT -> completeWechatLogin(token)
            AuthProvider.GOOGLE -> AuthResult.Error(
                appContext.getString(R.string.err_use_phone_otp),
            )
            AuthProvider.PHONE -> AuthResult.Error(
                appContext.getString(R.string.err_use_phone_otp),
            )
        }
    }

    /**
     * The returned challenge id is what completeWechatLogin later expects back in token.openId as
     * the state value.
     */
    suspend fun createWechatChallenge(): Result<String> = withContext(Dispatchers.IO) {
        val api = appApi ?: return@withContext Result.failure(
            IllegalStateException(appContext.getString(R.string.err_cloud_unavailable)),
        )
        try {
            Result.success(api.createWechatChallenge().challengeId)
        } catch (e: AuraAppException) {
            Result.failure(
                AuraAppException(
                    code = e.code,
                    message = AuraProblem.mapAuthMessage(e),
                    httpStatus = e.httpStatus,
                    retryAfterSeconds = e.retryAfterSeconds,
                    traceId = e.traceId,
                ),
            )
        }
    }

    /**
     * The code is checked before the state, and each blank value gets its own message; unlike
     * phone sign-in, profile.userId is stored without a fallback.
     */
    private fun completeWechatLogin(token: SocialAuthToken): AuthResult {
        val code = token.authCode?.trim().orEmpty()
        val state = token.openId.trim()
        if (code.isBlank()) {
            return AuthResult.Error(appContext.getString(R.string.err_wechat_code_missing))
        }
        if (state.isBlank()) {
            return AuthResult.Error(appContext.getString(R.string.err_wechat_state_mismatch))
        }
        return try {
            // The client check sits inside the try, and its early return leaves the whole method
            // rather than the try block.
            val api = appApi ?: return AuthResult.Error(appContext.getString(R.string.err_cloud_unavailable))
            api.exchangeWechat(challengeId = state, code = code)
            val profile = api.getProfile()
            val fallbackName = appContext.getString(
                R.string.provider_user,
                appContext.getString(AuthProvider.WECHAT.labelRes()),
            )
            persistSession(
                userId = profile.userId,
                displayName = profile.displayName.ifBlank { fallbackName },
                provider = AuthProvider.WECHAT,
                phone = null,
            )
            AuthResult.Success(currentUser.value!!)
        } catch (e: AuraAppException) {
            AuthResult.Error(AuraProblem.mapAuthMessage(e))
        }
    }

    /**
     * The trimmed name must be 1 to 20 characters, e.g. "  Ann  " is saved as "Ann". When the
     * client has a token the name is sent to the server first; otherwise it is stored locally.
     */
    suspend fun updateDisplayName(displayName: String): AuthResult = withContext(Dispatchers.IO) {
        val user = _currentUser.value
            ?: return@withContext AuthResult.Error(appContext.getString(R.string.err_login_first))
        val name = displayName.trim()
        if (name.isBlank()) {
            return@withContext AuthResult.Error(appContext.getString(R.string.err_nickname_empty))
        }
        if (name.length > 20) {
            return@withContext AuthResult.Error(appContext.getString(R.string.err_nickname_long))
        }
        val api = appApi
        if (api != null && api.hasAccessToken()) {
            try {
                val profile = api.patchMe(name)
                // A blank name in the server reply is not treated as an error; control falls
                // through to the local save below.
                if (profile.displayName.isNotBlank()) {
                    persistSession(
                        userId = profile.userId.ifBlank { user.userId },
                        displayName = profile.displayName,
                        provider = user.provider,
                        phone = user.phone,
                    )
                    return@withContext AuthResult.Success(currentUser.value!!)
                }
            } catch (e: AuraAppException) {
                // Only pending-route errors fall through to the local save; any other server error
                // ends the call with its message.
                if (!e.isPendingRoute) {
                    return@withContext AuthResult.Error(e.message.orEmpty())
                }
                Log.i(TAG, "PATCH /me pending HTTP ${e.httpStatus}")
            }
        }
        // The local save touches only the name key and the flow; the session keys keep their
        // earlier values.
        prefs.edit().putString(keyName(user.userId), name).apply()
        _currentUser.value = user.copy(displayName = name)
        AuthResult.Success(currentUser.value!!)
    }

    /**
     * Blank ids are ignored. Provider and phone come from the current user. With no user signed
     * in, provider defaults to PHONE and phone stays null. The name falls back to the current
     * name, then to the app name.
     */
    fun adoptCloudProfile(profile: AuraUserProfile) {
        val userId = profile.userId.trim()
        if (userId.isBlank()) return
        val current = _currentUser.value
        val displayName = profile.displayName.ifBlank {
            current?.displayName ?: appContext.getString(R.string.app_name)
        }
        val provider = current?.provider ?: AuthProvider.PHONE
        val phone = current?.phone
        persistSession(
            userId = userId,
            displayName = displayName,
            provider = provider,
            phone = phone,
        )
    }

    fun logout() {
        val user = _currentUser.value
        Log.i(TAG, "logout requested, userId=${user?.userId}")
        // runCatching swallows any exception from the server logout, so the local session is
        // cleared even when that call fails.
        runCatching { appApi?.logout() }
        clearLocalSession()
    }

    /**
     * The per-user name keys are not removed, so a later sign-in with the same id finds the old
     * name again.
     */
    fun clearLocalSession() {
        prefs.edit()
            .remove(KEY_SESSION_USER_ID)
            .remove(KEY_SESSION_PROVIDER)
            .remove(KEY_SESSION_PHONE)
            .remove(KEY_SESSION_LOCAL)
            .apply()
        _currentUser.value = null
    }

    fun displayNameOf(phone: String): String {
        val normalized = normalizePhone(phone)
        // Names are stored under the user id; the signed-in user's phone leads to it.
        val key = currentUser.value?.takeIf { it.phone == normalized }?.userId ?: normalized
        return prefs.getString(keyName(key), null)
            ?: defaultName(appContext, normalized)
    }

    /**
     * This is a plain string match against the signed-in user's stored number. A "+86" form does
     * not equal the bare 11 digits here; phonesEqual handles that case.
     */
    fun isRegistered(phone: String): Boolean =
        currentUser.value?.phone == normalizePhone(phone)

    private fun persistSession(
        userId: String,
        displayName: String,
        provider: AuthProvider,
        phone: String?,
        local: Boolean = false,
    ) {
        // All keys go into one editor, and the asynchronous apply() writes them together; the flow
        // is updated right after without waiting for the disk write.
        prefs.edit()
            .putString(KEY_SESSION_USER_ID, userId)
            .putString(KEY_SESSION_PROVIDER, provider.wireName)
            .putBoolean(KEY_SESSION_LOCAL, local)
            .putString(keyName(userId), displayName)
            .apply {
                // A null or blank phone removes the key, so a phone from an earlier account is not
                // carried into a WeChat session.
                if (!phone.isNullOrBlank()) {
                    putString(KEY_SESSION_PHONE, phone)
                } else {
                    remove(KEY_SESSION_PHONE)
                }
            }
            .apply()
        _currentUser.value = UserAccount(
            userId = userId,
            displayName = displayName,
            provider = provider,
            phone = phone,
        )
    }

    private fun readSession(): UserAccount? {
        val id = prefs.getString(KEY_SESSION_USER_ID, null) ?: return null
        val isLocalSession = prefs.getBoolean(KEY_SESSION_LOCAL, false)
        if (!isLocalSession) {
            val hasAccessToken = appApi?.hasAccessToken() == true
            // The session keys stay stored, but without a token the user is treated as signed out.
            if (!hasAccessToken) return null
        }
        val providerWire = prefs.getString(KEY_SESSION_PROVIDER, null)
        val provider = AuthProvider.fromWire(providerWire)
        val phone = prefs.getString(KEY_SESSION_PHONE, null)
        // The name falls back first to the default derived from the stored phone, then to the
        // provider-labelled user name.
        val name = prefs.getString(keyName(id), null)
            ?: phone?.let { defaultName(appContext, it) }
            ?: appContext.getString(R.string.provider_user, appContext.getString(provider.labelRes()))
        return UserAccount(id, name, provider, phone)
    }

    companion object {
        private const val TAG = "AccountRepository"
        private const val PREFS_NAME = "xinjia_account_v1"
        const val STUB_OTP = "123456"
        private const val KEY_SESSION_USER_ID = "session_user_id"
        private const val KEY_SESSION_PROVIDER = "session_provider"
        private const val KEY_SESSION_PHONE = "session_phone"
        private const val KEY_SESSION_LOCAL = "session_local"

        /**
         * Only plain spaces are removed; tabs and dashes inside the number are kept.
         */
        fun normalizePhone(raw: String): String = raw.trim().replace(" ", "")

        /** 国内手机号 → E.164（+86…） */
        fun toE164(phone: String): String {
            val p = normalizePhone(phone)
            if (p.startsWith("+")) return p
            // Only 11-digit numbers starting with 1 get "+86"; anything else is returned
            // unchanged, e.g. "02112345678" stays as is.
            return if (Regex("^1\\d{10}$").matches(p)) "+86$p" else p
        }

        fun phonesEqual(a: String?, b: String?): Boolean {
            // A null or blank value never matches, even when both values are blank.
            if (a.isNullOrBlank() || b.isNullOrBlank()) return false
            return toE164(a) == toE164(b)
        }

        fun maskPhone(phone: String): String {
            if (phone.length < 7) return phone
            // For example, "13800138000" becomes "138****8000". Values shorter than 7 characters
            // are returned as is, so the kept head and tail never overlap.
            return phone.take(3) + "****" + phone.takeLast(4)
        }

        fun validatePhone(context: Context, phone: String): String? {
            val p = normalizePhone(phone)
            // A "+86" prefix is stripped, and any other "+" prefix is rejected at once. The method
            // returns null only for an 11-digit national number starting with 1.
            val national = when {
                p.startsWith("+86") -> p.removePrefix("+86")
                p.startsWith("+") -> return context.getString(R.string.err_phone_11)
                else -> p
            }
            return if (!Regex("^1\\d{10}$").matches(national)) {
                context.getString(R.string.err_phone_11)
            } else null
        }

        fun validatePassword(context: Context, password: String): String? =
            when {
                password.length < 6 -> context.getString(R.string.err_password_short)
                password.length > 32 -> context.getString(R.string.err_password_long)
                else -> null
            }

        fun defaultName(context: Context, phone: String): String =
            context.getString(R.string.default_user_name, phone.takeLast(4))

        /**
         * Names are stored per user id under this prefix, separate from the session keys.
         */
        private fun keyName(userId: String) = "name_$userId"
    }
}
