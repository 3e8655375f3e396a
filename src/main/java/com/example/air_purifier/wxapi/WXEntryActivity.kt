/*
 * Receives WeChat SDK callbacks, turns a login response into a SocialAuthOutcome handed to
 * WeChatApi.complete, and then closes itself. onCreate and onNewIntent both pass the intent to the
 * SDK's handleIntent with this activity as the handler, and the SDK delivers the parsed request or
 * response to onReq or onResp. A missing API object or a throwing handleIntent is reported as an
 * error, except that onNewIntent with no API only finishes. A login succeeds only with a non-blank
 * code and a state equal to WeChatApi.expectedAuthState().
 */
package com.example.air_purifier.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.example.air_purifier.R
import com.example.air_purifier.auth.SocialAuthOutcome
import com.example.air_purifier.auth.SocialAuthToken
import com.example.air_purifier.auth.WeChatApi
import com.example.air_purifier.data.AuthProvider
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WeChatApi.api(this)
        // Without a configured API there is nothing to parse, so the pending login is failed at
        // once.
        if (api == null) {
            WeChatApi.complete(SocialAuthOutcome.Error(getString(R.string.err_wechat_not_configured)))
            finish()
            return
        }
        try {
            api.handleIntent(intent, this)
        } catch (t: Exception) {
            Log.e(TAG, "handleIntent failed", t)
            WeChatApi.complete(
                SocialAuthOutcome.Error(
                    t.message ?: getString(R.string.err_wechat_launch_failed),
                ),
            )
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that getIntent no longer returns the one this activity was
        // created with.
        setIntent(intent)
        val api = WeChatApi.api(this) ?: run {
            finish()
            return
        }
        try {
            api.handleIntent(intent, this)
        } catch (t: Exception) {
            Log.e(TAG, "handleIntent(new) failed", t)
            WeChatApi.complete(
                SocialAuthOutcome.Error(
                    t.message ?: getString(R.string.err_wechat_launch_failed),
                ),
            )
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        // Incoming requests from WeChat are not handled; the activity just closes.
        finish()
    }

    override fun onResp(resp: BaseResp) {
        // Responses of any other type produce no outcome and only reach the finish call below.
        if (resp is SendAuth.Resp) {
            when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    val code = resp.code
                    if (code.isNullOrBlank()) {
                        WeChatApi.complete(
                            SocialAuthOutcome.Error(getString(R.string.err_wechat_code_missing)),
                        )
                    } else if (resp.state.isNullOrBlank() || resp.state != WeChatApi.expectedAuthState()) {
                        WeChatApi.complete(
                            SocialAuthOutcome.Error(getString(R.string.err_wechat_state_mismatch)),
                        )
                    } else {
                        // displayName is left empty; openId carries the checked state (the challenge
                        // id) that AccountRepository.completeWechatLogin exchanges with the code.
                        WeChatApi.complete(
                            SocialAuthOutcome.Success(
                                SocialAuthToken(
                                    provider = AuthProvider.WECHAT,
                                    displayName = "",
                                    openId = resp.state,
                                    authCode = code,
                                ),
                            ),
                        )
                    }
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    WeChatApi.complete(SocialAuthOutcome.Cancelled)
                }
                BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                    WeChatApi.complete(SocialAuthOutcome.Error(getString(R.string.err_wechat_denied)))
                }
                else -> {
                    // Unknown error codes are formatted into the message so that the cause stays
                    // visible.
                    WeChatApi.complete(
                        SocialAuthOutcome.Error(
                            getString(R.string.err_wechat_failed, resp.errCode),
                        ),
                    )
                }
            }
        }
        // Runs for every response, so the activity never stays on screen after a callback.
        finish()
    }

    companion object {
        private const val TAG = "WXEntryActivity"
    }
}
