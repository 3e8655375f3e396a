/*
 * Starts WeChat or Google sign-in from an Activity and reports the result as a SocialAuthOutcome.
 * The WeChat path checks the configuration, the API instance and the app installation. It then
 * takes a deferred from WeChatApi, sends the request on the main thread and waits a bounded time
 * for that deferred. The Google path returns SocialAuth.stubToken when no client ID is configured.
 * Otherwise it queries Credential Manager, maps a Google ID token credential to a SocialAuthToken
 * and turns failures into Error or Cancelled outcomes, while coroutine cancellation is rethrown.
 */
package com.example.air_purifier.auth

import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.example.air_purifier.R
import com.example.air_purifier.data.AuthProvider
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** 第三方登录统一启动入口，按 [SocialAuthConfig] 走真实 SDK 或本地模拟。 */
object SocialAuthLauncher {

    private const val TAG = "SocialAuthLauncher"

    /**
     * 唤起微信授权登录并等待回调结果，120 秒内无回调则返回超时错误。
     * [state] 随授权请求一并发送。
     */
    suspend fun loginWeChat(activity: Activity, state: String): SocialAuthOutcome {
        // The same not-configured message covers both a blank AppID and a null API instance.
        if (!SocialAuthConfig.wechatConfigured) {
            return SocialAuthOutcome.Error(activity.getString(R.string.err_wechat_not_configured))
        }
        val api = WeChatApi.api(activity)
            ?: return SocialAuthOutcome.Error(activity.getString(R.string.err_wechat_not_configured))
        if (!api.isWXAppInstalled) {
            return SocialAuthOutcome.Error(activity.getString(R.string.err_wechat_not_installed))
        }
        // The deferred is taken before the request is sent, so it already exists when the
        // request's result is produced.
        val deferred = WeChatApi.awaitAuth()
        // sendAuth runs on the main dispatcher, and a false return means the request did not
        // start.
        val started = withContext(Dispatchers.Main) { WeChatApi.sendAuth(api, state) }
        if (!started) {
            // Releases the wait set up by awaitAuth before the launch error is returned.
            WeChatApi.abandon()
            return SocialAuthOutcome.Error(activity.getString(R.string.err_wechat_launch_failed))
        }
        // A null result means the timeout fired.
        return withTimeoutOrNull(WeChatApi.AUTH_TIMEOUT_MS) { deferred.await() }
            ?: run {
                // The timeout path also calls abandon before it reports the timeout error.
                WeChatApi.abandon()
                SocialAuthOutcome.Error(activity.getString(R.string.err_wechat_timeout))
            }
    }

    /**
     * 唤起 Google 账号选择器（Credential Manager）。
     */
    suspend fun loginGoogle(activity: Activity): SocialAuthOutcome {
        if (!SocialAuthConfig.googleConfigured) {
            // With no client ID, a simulated success returns at once with no UI, and it carries
            // the same openId on every call on this device.
            return SocialAuthOutcome.Success(SocialAuth.stubToken(activity, AuthProvider.GOOGLE))
        }
        return try {
            // Not filtering by authorized accounts lists every Google account on the device, and
            // turning auto-select off makes the user pick one explicitly.
            val googleIdOption = GetGoogleIdOption.Builder()
                .setFilterByAuthorizedAccounts(false)
                .setServerClientId(SocialAuthConfig.GOOGLE_WEB_CLIENT_ID)
                .setAutoSelectEnabled(false)
                .build()
            val request = GetCredentialRequest.Builder()
                .addCredentialOption(googleIdOption)
                .build()
            val credentialManager = CredentialManager.create(activity)
            // Suspends until the user picks an account or the request fails; failures arrive as
            // the exceptions caught below.
            val result = credentialManager.getCredential(activity, request)
            val credential = result.credential
            // Any other credential type becomes an Error outcome rather than an exception.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
                // Uses the credential id, or the first 24 characters of the ID token when the id
                // is blank.
                val openId = googleCredential.id.ifBlank { googleCredential.idToken.take(24) }
                // A null or blank display name falls back to the same "Google用户" plus last-four
                // pattern as the stub, and the raw ID token becomes the authCode.
                val token = SocialAuthToken(
                    provider = AuthProvider.GOOGLE,
                    openId = openId,
                    displayName = googleCredential.displayName?.takeIf { it.isNotBlank() }
                        ?: "Google用户${openId.takeLast(4)}",
                    authCode = googleCredential.idToken
                )
                SocialAuthOutcome.Success(token)
            } else {
                SocialAuthOutcome.Error("未取得 Google 凭证")
            }
        } catch (_: GetCredentialCancellationException) {
            // Dismissing the picker is reported as Cancelled, not as an error.
            SocialAuthOutcome.Cancelled
        } catch (_: NoCredentialException) {
            SocialAuthOutcome.Error("没有可用的 Google 账号")
        } catch (e: GoogleIdTokenParsingException) {
            Log.e(TAG, "google token parse failed", e)
            SocialAuthOutcome.Error("Google 凭证解析失败")
        } catch (e: GetCredentialException) {
            // Handles the remaining GetCredentialException subtypes; the more specific catches
            // above must stay ahead of this one to be reached.
            Log.e(TAG, "google credential failed", e)
            SocialAuthOutcome.Error(e.message ?: "Google 登录失败")
        } catch (e: CancellationException) {
            // The caller's scope was cancelled: that goes on, it is no sign-in failure.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes an Error; this catch follows the CancellationException
            // rethrow, so cancellation still propagates.
            Log.e(TAG, "google auth failed", e)
            SocialAuthOutcome.Error(e.message ?: "Google 登录失败")
        }
    }
}
