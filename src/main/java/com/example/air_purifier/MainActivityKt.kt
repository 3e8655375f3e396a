@file:JvmName("MainActivityKt")

package com.example.air_purifier

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.air_purifier.ui.navigation.SmartHomeApp
import com.example.air_purifier.ui.theme.AirpurifierTheme

@Preview(showBackground = true)
@Composable
fun AirpurifierAppPreview() {
    AirpurifierTheme {
        // Uses SmartHomeApp's default arguments, with no settings view model passed.
        SmartHomeApp()
    }
}
