/*
 * Declares four grades from EXCELLENT down to POOR, each tying a short display label to a theme
 * Color, and their ordinal order follows this declaration.
 */
package com.example.air_purifier.data

import androidx.compose.ui.graphics.Color
import com.example.air_purifier.ui.theme.GradeExcellent
import com.example.air_purifier.ui.theme.GradeGood
import com.example.air_purifier.ui.theme.GradeModerate
import com.example.air_purifier.ui.theme.GradePoor

enum class QualityGrade(val label: String, val color: Color) {
    EXCELLENT("优", GradeExcellent),
    GOOD("良", GradeGood),
    MODERATE("中", GradeModerate),
    POOR("差", GradePoor)
}
