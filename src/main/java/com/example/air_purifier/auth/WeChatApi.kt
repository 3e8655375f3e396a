package com.example.air_purifier.auth

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred

/**
 * Process-level holder for the WeChat OpenSDK callback bridge.
 *
 * After [sendAuth] the app leaves for the WeChat client and the user comes back through
 * a separate callback Activity, so the result cannot be handed straight to a `suspend`
 * call. Instead the waiting caller parks on a [CompletableDeferred] held here, and the
 * callback completes it.
 *
 * Lifecycle: [init] registers the SDK; [awaitAuth] arms a single pending slot before
 * launching the auth request; [complete] hands in the outcome; [abandon] cancels the
 * slot when a wait is torn down. When the AppID is blank, registration is skipped.
 */
object WeChatApi {
    private const val TAG = "WeChatApi"

    /** `state` carried in the SendAuth request by default. */
    const val AUTH_STATE = "acme_login"

    /**
     * 120000 ms is two minutes.
     */
    const val AUTH_TIMEOUT_MS = 120000L

    @Volatile
    private var api: IWXAPI? = null

    /** State of the most recently sent auth request, or null before any was sent. */
    @Volatile
    private var expectedState: String? = null

    /** The in-flight auth wait, completed by [complete]. */
    @Volatile
    private var pending: CompletableDeferred<SocialAuthOutcome>? = null

    /**
     * Register the app with the WeChat client. A no-op when
     * [SocialAuthConfig.WECHAT_APP_ID] is blank.
     */
    fun init(context: Context) {
        val appId = SocialAuthConfig.WECHAT_APP_ID
        if (appId.isBlank()) {
            Log.i(TAG, "WeChat AppID empty; skip registerApp")
            return
        }
        // The application context keeps this process-level object from holding an Activity.
        val iwx = WXAPIFactory.createWXAPI(context.applicationContext, appId, true)
        iwx.registerApp(appId)
        // Stored only after registerApp, so api() never hands out an unregistered instance.
        api = iwx
        Log.i(TAG, "registerApp ok")
    }

    fun api(context: Context): IWXAPI? {
        // With a blank AppID init stores nothing, so this returns null and every call tries init
        // again.
        if (api == null) init(context)
        return api
    }

    /**
     * Arm the single pending slot for one auth exchange and return the deferred to
     * await. Any previous still-armed slot is cancelled first.
     */
    @Synchronized
    fun awaitAuth(): CompletableDeferred<SocialAuthOutcome> {
        // An older waiter is cancelled rather than given the newer exchange's result.
        pending?.cancel()
        val deferred = CompletableDeferred<SocialAuthOutcome>()
        pending = deferred
        return deferred
    }

    /**
     * Deliver the auth [outcome] to the waiting caller. A return with no armed slot
     * is dropped.
     */
    @Synchronized
    fun complete(outcome: SocialAuthOutcome) {
        val deferred = pending ?: return
        // Cleared before completing, so a second callback for the same exchange is dropped.
        pending = null
        // A deferred its waiter already cancelled is left untouched.
        if (deferred.isActive) deferred.complete(outcome)
    }

    /** Drop the pending slot without a result. */
    @Synchronized
    fun abandon() {
        pending?.cancel()
        pending = null
    }

    /**
     * Send the WeChat authorization request and remember [state] for the return leg.
     * Returns false when the SDK cannot launch the WeChat client.
     */
    fun sendAuth(wxApi: IWXAPI, state: String = AUTH_STATE): Boolean {
        // Recorded before sendReq, so the return leg can check it however fast the callback
        // arrives; it is kept even when sendReq returns false.
        this.expectedState = state
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            this.state = state
        }
        return wxApi.sendReq(req)
    }

    /** State expected on the return leg; [AUTH_STATE] when no request was sent yet. */
    fun expectedAuthState(): String = expectedState ?: AUTH_STATE
}
