/*
 * Names the three tabs a help screen can switch between.
 */
package com.example.air_purifier.ui.help

enum class HelpTab {
    FAQ,
    FEEDBACK,
    HISTORY
}
