package com.example.air_purifier.data

/**
 * Indoor environment sensor snapshot.
 *
 * PM2.5 is not part of these environment metrics; it is graded separately through
 * [pm25Grade].
 *
 * Every metric is graded EXCELLENT / GOOD / MODERATE / POOR. Grading thresholds are
 * intentionally simple bands.
 */
data class AirSensors(
    val temperatureC: Float = 24f,
    val humidityPercent: Int = 48,
    /** Total volatile organic compounds, µg/m³. */
    val tvocUgM3: Int = 180,
    /** CO₂ concentration, ppm. */
    val co2Ppm: Int = 720,
    /** Formaldehyde (甲醛 / HCHO), µg/m³. */
    val hchoUgM3: Int = 35,
) {
    /**
     * Bands are nested and bounds inclusive, so the first match wins: 26.0 is EXCELLENT, 19.0 and
     * 27.0 are GOOD, 29.0 is MODERATE.
     */
    val temperatureGrade: QualityGrade
        get() = when {
            temperatureC in 20f..26f -> QualityGrade.EXCELLENT
            temperatureC in 18f..28f -> QualityGrade.GOOD
            temperatureC in 16f..30f -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    /**
     * Same nesting as temperature: 35 or 65 is GOOD, 75 is MODERATE, 85 is POOR.
     */
    val humidityGrade: QualityGrade
        get() = when (humidityPercent) {
            in 40..60 -> QualityGrade.EXCELLENT
            in 30..70 -> QualityGrade.GOOD
            in 20..80 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    /**
     * Upper bounds are inclusive: 200 is EXCELLENT, 201 is GOOD.
     */
    val tvocGrade: QualityGrade
        get() = when {
            tvocUgM3 <= 200 -> QualityGrade.EXCELLENT
            tvocUgM3 <= 500 -> QualityGrade.GOOD
            tvocUgM3 <= 1000 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    /**
     * 1000 ppm is still GOOD; 1001 is MODERATE.
     */
    val co2Grade: QualityGrade
        get() = when {
            co2Ppm <= 800 -> QualityGrade.EXCELLENT
            co2Ppm <= 1000 -> QualityGrade.GOOD
            co2Ppm <= 1500 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    val hchoGrade: QualityGrade
        get() = when {
            hchoUgM3 <= 50 -> QualityGrade.EXCELLENT
            hchoUgM3 <= 80 -> QualityGrade.GOOD
            hchoUgM3 <= 100 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }

    companion object {
        /**
         * PM2.5 grading, µg/m³:
         *  - ≤35  → EXCELLENT
         *  - ≤75  → GOOD
         *  - ≤115 → MODERATE
         *  - >115 → POOR
         */
        fun pm25Grade(pm25: Int): QualityGrade = when {
            // 75 is GOOD and 76 is MODERATE.
            pm25 <= 35 -> QualityGrade.EXCELLENT
            pm25 <= 75 -> QualityGrade.GOOD
            pm25 <= 115 -> QualityGrade.MODERATE
            else -> QualityGrade.POOR
        }
    }
}
