/*
 * Keeps one voice WebSocket matched to the session's current access token and forwards every
 * received text to onText. connectIfLoggedIn reads the token each time it is called. With no token
 * it tears the socket down. Otherwise it connects again only when the socket is neither connected
 * nor connecting, or the token has changed. connectedToken records the token last passed to
 * connect for that comparison.
 */
package com.example.air_purifier.net

import android.content.Context

/**
 * 登录后的语音云 WebSocket。
 */
class AppCloudLink(
    context: Context,
    private val session: AuraSessionStore,
) {
    private val appContext = context.applicationContext
    private val ws = AuraWsClient()

    /** WS 收到的文本回调。 */
    var onText: ((String) -> Unit)? = null

    private var connectedToken: String? = null

    init {
        // The lambda reads onText on each message, so assigning onText after construction still
        // takes effect.
        ws.onText = { text -> onText?.invoke(text) }
    }

    /** 有 access token 则确保 WS 已连；无则断开。 */
    fun connectIfLoggedIn() {
        // A missing token and a whitespace-only token both end up as "", so the single isBlank
        // check covers both.
        val token = session.tokens()?.accessToken?.trim().orEmpty()
        if (token.isBlank()) {
            connectedToken = null
            disconnect()
            return
        }
        val state = ws.state.value
        val alive = state is CloudConnectionState.Connected ||
            state == CloudConnectionState.Connecting
        // Example: the same token while Connecting makes no second connect. A refreshed token
        // while Connected reconnects. A Failed or Disconnected socket reconnects even with the
        // same token.
        if (alive && token == connectedToken) return
        connectedToken = token
        ws.connect(AuraEndpoints.voiceWsUrl(appContext), token)
    }

    fun disconnect() {
        // Clearing it makes the next connectIfLoggedIn connect again, even with an unchanged
        // token.
        connectedToken = null
        ws.disconnect()
    }
}
