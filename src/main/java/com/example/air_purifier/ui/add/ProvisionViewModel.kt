/*
 * Provisions a device onto the home Wi‑Fi by either SmartConfig or SoftAP, and publishes progress
 * through one state flow that starts Idle, moves to Running and ends as Success or Error. Both
 * start methods run their work through launchProvision, which cancels the previous job before
 * launching the new one. Both paths save the home SSID and password to the shared store before
 * contacting the device, so the screen can prefill them later. cancel and reset stop the job and
 * return to Idle, and reset also clears the scanned QR that startSoftAp falls back on for the
 * hotspot name.
 */
package com.example.air_purifier.ui.add

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.provision.EspProvisionQr
import com.example.air_purifier.provision.EspTouchProvisioner
import com.example.air_purifier.provision.LastHomeWifi
import com.example.air_purifier.provision.LastHomeWifiStore
import com.example.air_purifier.provision.ProvisionMode
import com.example.air_purifier.provision.ProvisionState
import com.example.air_purifier.provision.SoftApProvisioner
import com.example.air_purifier.provision.WifiDiagnose
import com.example.air_purifier.provision.WifiInfoHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 配网流程 ViewModel，SmartConfig / SoftAP 共用。
 * 上次使用的家庭 Wi‑Fi 见 [lastHomeWifi]；密码见 [rememberWifi] / [passwordFor]。
 */
class ProvisionViewModel(application: Application) : AndroidViewModel(application) {

    private val espTouch = EspTouchProvisioner()
    private val softAp = SoftApProvisioner()
    private val lastHomeWifiStore = LastHomeWifiStore(application)
    /**
     * Coroutine of the current attempt. launchProvision replaces it, and cancel and reset cancel
     * it.
     */
    private var provisionJob: Job? = null

    private val _state = MutableStateFlow<ProvisionState>(ProvisionState.Idle)
    val state: StateFlow<ProvisionState> = _state.asStateFlow()

    /**
     * Set from the scanner. startSoftAp uses its name when no expected hotspot name is given, and
     * reset clears it.
     */
    private val _scannedQr = MutableStateFlow<EspProvisionQr?>(null)
    val scannedQr: StateFlow<EspProvisionQr?> = _scannedQr.asStateFlow()

    /**
     * Read the same store that both start methods write to, so an attempt that fails still leaves
     * its credentials saved.
     */
    fun lastHomeWifi(): LastHomeWifi? = lastHomeWifiStore.load()
    fun passwordFor(ssid: String): String? = lastHomeWifiStore.passwordFor(ssid)
    fun rememberWifi(ssid: String, password: String) {
        lastHomeWifiStore.save(ssid, password)
    }

    fun setScannedQr(qr: EspProvisionQr?) {
        _scannedQr.value = qr
    }

    fun refreshWifiHint(): String =
        WifiInfoHelper.diagnoseMessage(getApplication())

    /** SmartConfig (ESP-TOUCH)。要求：已连接 Wi‑Fi、2.4G、BSSID 可用。 */
    fun startSmartConfig(password: String) {
        val app = getApplication<Application>()
        launchProvision {
            // Running is set before the Wi‑Fi check, so the UI shows progress even when the check
            // fails at once.
            _state.value = ProvisionState.Running
            when (val diagnose = WifiInfoHelper.diagnose(app)) {
                is WifiDiagnose.Ok -> {
                    // SmartConfig needs a 2.4 GHz network and a known BSSID. Either failure ends
                    // the attempt before anything is saved.
                    if (diagnose.wifi.is5G) {
                        _state.value = ProvisionState.Error(app.getString(R.string.need_24g))
                        return@launchProvision
                    }
                    if (diagnose.wifi.bssid.isBlank()) {
                        _state.value = ProvisionState.Error(app.getString(R.string.bssid_unavailable))
                        return@launchProvision
                    }

                    // Reads the connection again instead of using diagnose.wifi. The !! assumes
                    // the phone is still connected right after the Ok check.
                    val wifi = WifiInfoHelper.getConnectedWifi(app)!!
                    lastHomeWifiStore.save(wifi.ssid, password)

                    val result = espTouch.provision(
                        context = app,
                        ssid = wifi.ssid,
                        bssid = wifi.bssid,
                        password = password,
                        ssidBytes = wifi.ssidBytes
                    )

                    // When the device reports a blank id, its BSSID is used as deviceId.
                    _state.value = if (result.success) {
                        ProvisionState.Success(
                            deviceId = result.deviceId.ifBlank { result.deviceBssid },
                            deviceIp = result.deviceIp,
                            message = result.message
                        )
                    } else {
                        ProvisionState.Error(message = result.message)
                    }
                }
                else -> {
                    // Any diagnosis other than Ok is shown with the helper's own explanatory
                    // message.
                    _state.value = ProvisionState.Error(WifiInfoHelper.diagnoseMessage(app))
                }
            }
        }
    }

    /** SoftAP 配网：保存家庭 Wi‑Fi 后交由 SoftApProvisioner；热点名优先取 expectedSoftApName，否则取扫码结果。 */
    fun startSoftAp(
        homeSsid: String,
        homePassword: String,
        deviceType: DeviceType? = null,
        expectedSoftApName: String? = null
    ) {
        val app = getApplication<Application>()
        launchProvision {
            _state.value = ProvisionState.Running
            // A blank SSID stops the attempt here, before the credentials are saved.
            if (homeSsid.isBlank()) {
                _state.value = ProvisionState.Error(app.getString(R.string.fill_home_ssid))
                return@launchProvision
            }

            lastHomeWifiStore.save(homeSsid, homePassword)
            // An expectedSoftApName of " AP1 " becomes "AP1". A null, empty or whitespace-only
            // name falls back to the scanned QR name, which may itself be null.
            val qrName = expectedSoftApName?.trim()?.takeIf { it.isNotBlank() }
                ?: _scannedQr.value?.name
            val result = softAp.provision(
                app,
                homeSsid,
                homePassword,
                qrName,
                deviceType
            )

            // If cancel or reset cancelled this job while provision ran, the state write is
            // skipped, so the Idle they set is not overwritten.
            if (!isActive) return@launchProvision

            _state.value = if (result.success) {
                ProvisionState.Success(
                    deviceId = result.deviceId.ifBlank { result.deviceBssid },
                    deviceIp = result.deviceIp,
                    message = result.message
                )
            } else {
                ProvisionState.Error(message = result.message)
            }
        }
    }

    fun cancel(mode: ProvisionMode) {
        // Only SmartConfig has its own cancel call; SoftAP is stopped only by cancelling the job.
        if (mode == ProvisionMode.SMART_CONFIG) espTouch.cancel()
        provisionJob?.cancel()
        _state.value = ProvisionState.Idle
    }

    private fun launchProvision(block: suspend CoroutineScope.() -> Unit) {
        provisionJob?.cancel()
        provisionJob = viewModelScope.launch(block = block)
    }

    fun reset() {
        // Unlike cancel, this stops ESP-TOUCH whatever mode was active.
        espTouch.cancel()
        provisionJob?.cancel()
        _state.value = ProvisionState.Idle
        _scannedQr.value = null
    }
}
