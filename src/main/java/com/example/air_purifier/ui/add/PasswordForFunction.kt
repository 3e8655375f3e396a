package com.example.air_purifier.ui.add

/**
 * 记住的 Wi‑Fi 密码查询 lambda 的具名类，委托给 [ProvisionViewModel.passwordFor]。
 */
internal class PasswordForFunction(
    private val model: ProvisionViewModel,
) : (String) -> String? {
    /**
     * The model's result is passed through unchanged, so null still reaches the caller.
     */
    override fun invoke(ssid: String): String? = model.passwordFor(ssid)
}
