/*
 * Holds the telemetry-history screen state for one device in a StateFlow and fills it from the
 * repository. open picks the device and the metric to focus, and reuses history already loaded for
 * the same device. setWindow and refresh reload on the IO dispatcher and cancel any earlier load
 * first. A success stores the history. A failure keeps the old history with an error message, or
 * for unavailable history clears the error and can swap in an empty history.
 */
package com.example.air_purifier.ui.device

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.air_purifier.AirPurifierApp
import com.example.air_purifier.data.DeviceRepository
import com.example.air_purifier.data.TelemetryHistoryCodec
import com.example.air_purifier.data.TelemetryMetrics
import com.example.air_purifier.data.TelemetryWindow
import com.example.air_purifier.net.AuraAppException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TelemetryHistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: DeviceRepository =
        (application as? AirPurifierApp)?.devices ?: DeviceRepository(application)
    private val _ui = MutableStateFlow(TelemetryHistoryUi())
    /** The load in flight; a newer refresh cancels it, so an older window or device never lands last. */
    private var loadJob: Job? = null
    val ui: StateFlow<TelemetryHistoryUi> = _ui.asStateFlow()

    fun open(deviceId: String, metric: String) {
        val device = repository.deviceById(deviceId)
        val type = device?.type
        // The list comes from forType; when that list is empty it comes from forWaveform. With no
        // known device type it ends up empty.
        val metrics = type?.let { TelemetryMetrics.forType(it) }
            ?.takeIf { it.isNotEmpty() }
            ?: type?.let { TelemetryMetrics.forWaveform(it) }
            ?: emptyList()
        // A requested metric that is not in the list falls back to the first listed metric; with
        // an empty list the request is kept unchanged.
        val resolvedMetric = metric.takeIf { it in metrics } ?: metrics.firstOrNull() ?: metric
        val current = _ui.value
        // Same device with history already loaded means only the focus moves and no reload
        // happens.
        if (current.deviceId == deviceId && current.history != null) {
            _ui.update { it.copy(focus = resolvedMetric) }
            return
        }
        _ui.update {
            it.copy(
                deviceId = deviceId,
                focus = resolvedMetric,
                error = null,
                pending = false
            )
        }
        refresh()
    }

    fun setFocus(metric: String) {
        _ui.update { it.copy(focus = metric) }
    }

    fun setWindow(window: TelemetryWindow) {
        if (_ui.value.window == window) {
            return
        }
        _ui.update { it.copy(window = window) }
        refresh()
    }

    fun refresh() {
        val deviceId = _ui.value.deviceId
        // Nothing loads before open has set a device.
        if (deviceId.isBlank()) {
            return
        }
        // The window is captured now so the request and a later empty fallback both use the window
        // that was current at launch.
        val requestWindow = _ui.value.window
        _ui.update { it.copy(loading = true, error = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    repository.loadTelemetryHistory(deviceId, requestWindow)
                }
            }
                .onSuccess { history ->
                    _ui.update {
                        // pending is set only when an empty series did not come from the cloud.
                        it.copy(
                            loading = false,
                            history = history,
                            error = null,
                            pending = history.series.isEmpty() && !history.fromCloud
                        )
                    }
                }
                .onFailure { error ->
                    // When history is unavailable, show an empty history instead of an error message.
                    val unavailable = (error as? AuraAppException)?.isHistoryUnavailable == true
                    val deviceType = repository.deviceById(deviceId)?.type
                    _ui.update {
                        // For unavailable history, pending is true and error stays null; other
                        // failures show the message, or the exception text when there is no
                        // message.
                        it.copy(
                            loading = false,
                            history = if (unavailable && deviceType != null) {
                                TelemetryHistoryCodec.empty(deviceId, deviceType, requestWindow)
                            } else {
                                // Other failures, or an unknown device type, keep whatever history
                                // was shown before.
                                it.history
                            },
                            error = if (unavailable) null else error.message ?: error.toString(),
                            pending = unavailable
                        )
                    }
                }
        }
    }
}
