/*
 * Three theme choices: follow the system, force light, or force dark.
 */
package com.example.air_purifier.data

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
