/*
 * Turns telemetry history JSON into TelemetryHistory values, builds empty or sine-wave synthetic
 * histories for a device and time window, and formats metric values for display. fromJson reads
 * series and stats as two separate keyed maps. synthetic walks the window in stepSec increments,
 * derives one value per step from the device's current readings, then computes stats from those
 * points. Histories from empty and synthetic carry fromCloud = false.
 */
package com.example.air_purifier.data

import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONObject

object TelemetryHistoryCodec {
    /**
     * Missing or non-object series and stats sections become empty maps, and org.json opt getters
     * default absent numbers to 0 (NaN for doubles) and absent strings to empty, so partial input
     * parses without throwing.
     */
    fun fromJson(json: JSONObject, fromCloud: Boolean = true): TelemetryHistory {
        val seriesMap = mutableMapOf<String, TelemetrySeries>()
        val seriesJson = json.optJSONObject("series") ?: JSONObject()
        val names = seriesJson.keys()
        while (names.hasNext()) {
            val name = names.next()
            // Entries whose value is not a JSON object are skipped instead of failing the whole
            // parse.
            val body = seriesJson.optJSONObject(name) ?: continue
            val pts = body.optJSONArray("points")
            val points = buildList {
                if (pts != null) {
                    for (i in 0 until pts.length()) {
                        // Non-object array elements are dropped; a point missing t gets 0 and one
                        // missing v gets NaN.
                        val pt = pts.optJSONObject(i) ?: continue
                        add(TelemetryPoint(t = pt.optLong("t"), v = pt.optDouble("v")))
                    }
                }
            }.sortedBy { it.t }
            seriesMap[name] = TelemetrySeries(
                metric = name,
                unit = body.optString("unit").ifBlank { TelemetryMetrics.unitOf(name) },
                points = points
            )
        }

        val statsMap = mutableMapOf<String, TelemetryStats>()
        val statsJson = json.optJSONObject("stats") ?: JSONObject()
        val statNames = statsJson.keys()
        while (statNames.hasNext()) {
            val name = statNames.next()
            val body = statsJson.optJSONObject(name) ?: continue
            // Absent min, max, avg or latest fields come through as NaN and absent samples as 0.
            statsMap[name] = TelemetryStats(
                min = body.optDouble("min"),
                max = body.optDouble("max"),
                avg = body.optDouble("avg"),
                latest = body.optDouble("latest"),
                samples = body.optInt("samples")
            )
        }

        return TelemetryHistory(
            deviceId = json.optString("deviceId"),
            type = json.optString("type"),
            from = json.optLong("from"),
            to = json.optLong("to"),
            stepSec = json.optInt("stepSec"),
            series = seriesMap,
            stats = statsMap,
            fromCloud = fromCloud
        )
    }

    /**
     * Spans the window ending now with no series or stats, so callers still get valid time bounds.
     */
    fun empty(deviceId: String, type: DeviceType, window: TelemetryWindow): TelemetryHistory {
        val nowSec = System.currentTimeMillis() / 1000
        return TelemetryHistory(
            deviceId = deviceId,
            type = type.name,
            from = nowSec - window.durationSec,
            to = nowSec,
            stepSec = window.stepSec,
            series = emptyMap(),
            stats = emptyMap(),
            fromCloud = false
        )
    }

    /** Sine-wave history built around the device's current readings. */
    fun synthetic(device: SmartDevice, window: TelemetryWindow): TelemetryHistory {
        val nowSec = System.currentTimeMillis() / 1000
        val fromSec = nowSec - window.durationSec
        val stepSec = window.stepSec
        val metrics = TelemetryMetrics.forWaveform(device.type)
        val seriesMap = mutableMapOf<String, TelemetrySeries>()
        val statsMap = mutableMapOf<String, TelemetryStats>()

        for (metric in metrics) {
            val points = mutableListOf<TelemetryPoint>()
            var t = fromSec
            var i = 0
            // The loop is inclusive: H1 yields 3600 / 10 + 1 = 361 points, and D7 yields 604800 /
            // 300 + 1 = 2017.
            while (t <= nowSec) {
                points += TelemetryPoint(t = t, v = syntheticValue(device, metric, i))
                t += stepSec
                i++
            }
            seriesMap[metric] = TelemetrySeries(metric, TelemetryMetrics.unitOf(metric), points)
            statsMap[metric] = statsOf(points)
        }
        // fromCloud is false so callers can tell generated data from fetched data.
        return TelemetryHistory(device.id, device.type.name, fromSec, nowSec, stepSec, seriesMap, statsMap, false)
    }

    /**
     * Each metric centres on the device's current reading plus sin(i / 8) times a per-metric
     * amplitude, so the wave repeats about every 50 samples. Zero readings fall back to 68 bpm, 16
     * rpm or 12 for pm25; motion is raised to at least 12, so a level of 5 gives 12 ± 18 clamped
     * to 0..30; fall is set only on every 40th sample; flags and stages stay flat.
     */
    private fun syntheticValue(device: SmartDevice, metric: String, i: Int): Double {
        val wave = sin(i / 8.0)
        return when (metric) {
            "heartRate" -> (if (device.vitalSigns.heartRateBpm > 0) device.vitalSigns.heartRateBpm else 68) + wave * 6
            "breathRate" -> (if (device.vitalSigns.breathRateRpm > 0) device.vitalSigns.breathRateRpm else 16) + wave * 2
            "motion" -> ((if (device.type.isFallRadar) device.fallSigns.motionLevel else device.vitalSigns.motionLevel)
                .coerceAtLeast(12) + wave * 18).coerceIn(0.0, 100.0)
            "presence" -> if (if (device.type.isFallRadar) device.fallSigns.presence else device.vitalSigns.presence) 1.0 else 0.0
            "inBed" -> if (device.vitalSigns.inBed) 1.0 else 0.0
            "sleepStage" -> device.vitalSigns.sleepStage.toDouble()
            "distance" -> (if (device.type.isFallRadar) device.fallSigns.distanceCm else device.vitalSigns.distanceCm)
                .coerceAtLeast(80) + wave * 20
            "moveState" -> device.fallSigns.moveState.toDouble()
            "speed" -> device.fallSigns.speed + wave * 3
            "fall" -> if (device.fallSigns.fall && i % 40 == 0) 1.0 else 0.0
            "dwell" -> if (device.fallSigns.dwell) 1.0 else 0.0
            "fallX" -> device.fallSigns.fallX.toDouble()
            "fallY" -> device.fallSigns.fallY.toDouble()
            "targetX" -> device.fallSigns.targetX + wave * 8
            "targetY" -> device.fallSigns.targetY + wave * 6
            "targetH" -> device.fallSigns.targetH + wave * 4
            "pm25" -> (if (device.metricValue > 0) device.metricValue.toDouble() else 12.0) + wave * 4
            "temperature" -> device.airSensors.temperatureC + wave * 1.2
            "humidity" -> device.airSensors.humidityPercent + wave * 4
            "tvoc" -> device.airSensors.tvocUgM3 + wave * 20
            "co2" -> device.airSensors.co2Ppm + wave * 40
            "hcho" -> device.airSensors.hchoUgM3 + wave * 3
            else -> 0.0
        }
    }

    private fun statsOf(points: List<TelemetryPoint>): TelemetryStats {
        // Returns all-zero stats for an empty list; synthetic always passes at least one point
        // because its loop starts at fromSec, which is not after nowSec.
        if (points.isEmpty()) return TelemetryStats(0.0, 0.0, 0.0, 0.0, 0)
        val values = points.map { it.v }
        // latest is the last value, which is the newest because points are built in time order.
        return TelemetryStats(values.min(), values.max(), values.average(), values.last(), values.size)
    }

    /** Format a raw metric value for the stat cards (flags become 1/0). */
    fun formatValue(metric: String, value: Double): String = when (metric) {
        "temperature" -> "%.1f".format(value)
        "humidity", "motion", "heartRate", "breathRate", "distance", "speed",
        "pm25", "tvoc", "co2", "hcho", "moveState", "sleepStage",
        "targetX", "targetY", "targetH", "fallX", "fallY" -> value.roundToInt().toString()

        "presence", "inBed", "fall", "dwell" -> if (value >= 0.5) "1" else "0"
        else -> "%.2f".format(value)
    }
}
