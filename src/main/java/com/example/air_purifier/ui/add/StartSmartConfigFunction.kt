package com.example.air_purifier.ui.add

/**
 * 配网使用的"开始 Smart Config"回调的具名类。
 */
internal class StartSmartConfigFunction(
    private val model: ProvisionViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        // Only the password is forwarded; the model reads the SSID from the connected Wi-Fi.
        model.startSmartConfig(password)
    }
}
