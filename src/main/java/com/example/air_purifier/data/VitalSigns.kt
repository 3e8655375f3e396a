/*
 * Snapshot of presence and vital-sign readings, with derived grades and display labels that each
 * treat an absent person as a neutral case. Both grade getters test ranges from narrowest to
 * widest, so the first matching band decides.
 */
package com.example.air_purifier.data

data class VitalSigns(
    val presence: Boolean = false,
    val heartRateBpm: Int = 0,
    val breathRateRpm: Int = 0,
    val motionLevel: Int = 0,
    val distanceCm: Int = 0,
    val sleepStage: Int = 0,
    val inBed: Boolean = false,
) {
    /**
     * Example: 85 bpm misses 60..80 but falls in 50..90, so it grades GOOD, while 110 bpm matches
     * no band and is POOR.
     */
    val heartRateGrade: QualityGrade
        get() = when {
            !presence || heartRateBpm <= 0 -> QualityGrade.MODERATE
            heartRateBpm in 60..80 -> QualityGrade.EXCELLENT
            heartRateBpm in 50..90 -> QualityGrade.GOOD
            heartRateBpm in 40..100 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    val breathRateGrade: QualityGrade
        get() = when {
            !presence || breathRateRpm <= 0 -> QualityGrade.MODERATE
            breathRateRpm in 12..20 -> QualityGrade.EXCELLENT
            breathRateRpm in 10..24 -> QualityGrade.GOOD
            breathRateRpm in 8..28 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    fun sleepLabel(): String =
        if (!presence) "无人" else Catalog.sleepStageLabel(sleepStage)

    /**
     * Thresholds are inclusive upper bounds, so a motionLevel of 40 still reads as 轻微.
     */
    fun motionLabel(): String =
        if (!presence) "—"
        else when {
            motionLevel <= 10 -> "安静"
            motionLevel <= 40 -> "轻微"
            motionLevel <= 70 -> "活动"
            else -> "明显"
        }
}
