/*
 * Adapts a two-argument SSID and password callback so each call stores the pair through the view
 * model.
 */
package com.example.air_purifier.ui.add

/** Wi‑Fi 记住回调的具名类，委托给 [ProvisionViewModel.rememberWifi]。 */
internal class RememberWifiFunction(
    private val model: ProvisionViewModel,
) : (String, String) -> Unit {
    override fun invoke(ssid: String, password: String) {
        model.rememberWifi(ssid, password)
    }
}
