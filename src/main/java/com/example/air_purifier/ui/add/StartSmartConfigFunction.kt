package com.example.air_purifier.ui.add

/**
 * 配网使用的"开始 Smart Config"回调的具名类。
 */
internal class StartSmartConfigFunction(
    private val model: ProvisionViewModel,
) : (String) -> Unit {
    override fun invoke(ssid: String) {
        // Only the SSID is forwarded; the model gets nothing else from this call.
        model.startSmartConfig(ssid)
    }
}
