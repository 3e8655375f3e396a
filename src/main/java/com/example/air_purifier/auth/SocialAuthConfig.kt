package com.example.air_purifier.auth

/**
 * 第三方登录 SDK 配置。
 *
 * ## 接入真实 SDK 步骤
 * 1. **微信**：在开放平台创建移动应用，拿到 AppID；
 *    在本文件填 [WECHAT_APP_ID_OVERRIDE]。[WECHAT_APP_ID] 非空时 [SocialAuthLauncher] 走真实微信 SDK。
 * 2. **Google**：在 [GOOGLE_WEB_CLIENT_ID] 填写 Web client ID。
 *
 * 未填 Google 时走本地模拟（[SocialAuth]）；未填微信时微信登录提示未配置。
 */
object SocialAuthConfig {

    /**
     * Left empty, WeChat stays unconfigured, so loginWeChat returns the not-configured error.
     */
    private const val WECHAT_APP_ID_OVERRIDE: String = ""

    /** 微信开放平台 AppID；空=未配置。 */
    val WECHAT_APP_ID: String get() = WECHAT_APP_ID_OVERRIDE.ifBlank { "" }

    /**
     * Google OAuth 2.0 Web client ID；空=本地模拟模式。
     */
    const val GOOGLE_WEB_CLIENT_ID: String = ""

    /** 是否已配置微信真实 SDK。 */
    val wechatConfigured: Boolean get() = WECHAT_APP_ID.isNotBlank()

    /** 是否已配置 Google 真实登录。 */
    val googleConfigured: Boolean get() = GOOGLE_WEB_CLIENT_ID.isNotBlank()
}
