package com.example.air_purifier.ui.device

import com.example.air_purifier.data.TelemetryHistory
import com.example.air_purifier.data.TelemetryWindow

/** Hoisted UI state for the device-detail telemetry chart. */
data class TelemetryHistoryUi(
    val deviceId: String = "",
    val focus: String = "presence",
    val window: TelemetryWindow = TelemetryWindow.H24,
    val loading: Boolean = false,
    val history: TelemetryHistory? = null,
    val error: String? = null,
    val pending: Boolean = false,
)
