package com.example.air_purifier.data

import androidx.compose.ui.graphics.Color
import com.example.air_purifier.ui.theme.gradeExcellent
import com.example.air_purifier.ui.theme.gradeGood
import com.example.air_purifier.ui.theme.gradeModerate
import com.example.air_purifier.ui.theme.gradePoor

/**
 * Declared from best to worst, so the ordinal grows as air quality worsens.
 */
enum class QualityGrade(val label: String, val color: Color) {
    EXCELLENT("优", gradeExcellent),
    GOOD("良", gradeGood),
    MODERATE("中", gradeModerate),
    POOR("差", gradePoor)
}
