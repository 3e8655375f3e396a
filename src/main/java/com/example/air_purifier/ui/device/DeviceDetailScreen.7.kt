package com.example.air_purifier.ui.device

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.theme.inkSecondary
import com.example.air_purifier.ui.theme.surfaceLight

@Composable
private fun DeviceStatusPowerIcon(device: SmartDevice) {
    // The content description is the same whether the device is on or off, so only the tint shows
    // power state.
    Icon(
        Icons.Filled.PowerSettingsNew,
        contentDescription = stringResource(R.string.power),
        modifier = Modifier.size(20.dp),
        tint = if (device.poweredOn) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            inkSecondary
        }
    )
}


// Maps a command state to its notice text; unknown or missing states show no notice.
@Composable
private fun commandNoticeText(state: String?): String? {
    // Matching is exact and case-sensitive, so "Failed" shows no notice.
    return when (state) {
        "processing" -> stringResource(R.string.command_processing)
        "succeeded" -> stringResource(R.string.command_succeeded)
        "failed" -> stringResource(R.string.command_failed)
        "expired" -> stringResource(R.string.command_expired)
        else -> null
    }
}

@Composable
private fun RadarExampleImage(
    imageRes: Int,
    contentDescription: String
) {
    // Clip comes before background so the light fill takes the rounded corners. Fit keeps the
    // whole image inside the 168dp box, and any letterbox gap shows that fill.
    Image(
        painter = painterResource(imageRes),
        contentDescription = contentDescription,
        modifier = Modifier
            .fillMaxWidth()
            .height(168.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(surfaceLight),
        contentScale = ContentScale.Fit
    )
}
