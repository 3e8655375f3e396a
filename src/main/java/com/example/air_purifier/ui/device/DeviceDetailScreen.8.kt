package com.example.air_purifier.ui.device

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary

// Night light control: a toggle and a brightness slider.

@Composable
private fun NightLightControl(
    on: Boolean,
    brightness: Int,
    enabled: Boolean,
    onToggle: () -> Unit,
    onBrightnessChange: (Int) -> Unit,
) {
    // Set on the first slider move and cleared when the gesture ends; while it is true, incoming
    // brightness values don't overwrite the draft.
    var dragging by remember { mutableStateOf(false) }
    // Local slider position: joins the server value whenever there's no drag.
    // Brightness is clamped to 0..100.
    var draft by remember { mutableFloatStateOf(brightness.toFloat().coerceIn(0f, 100f)) }
    // Keyed on brightness, so a value that arrives mid-drag is skipped and not reapplied after
    // release; the draft keeps the dragged value until brightness changes again.
    LaunchedEffect(brightness) {
        if (!dragging) draft = brightness.toFloat().coerceIn(0f, 100f)
    }
    // toInt truncates, so 42.9 shows as 42; the commit uses the same truncation, so the label
    // matches the value that gets sent.
    val shownBrightness = draft.toInt().coerceIn(0, 100)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Outlined.Lightbulb,
                contentDescription = null,
                tint = if (on && enabled) BrandTeal else InkSecondary,
            )
            Spacer(Modifier.size(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.night_light),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = if (on) stringResource(R.string.night_light_on, shownBrightness)
                    else stringResource(R.string.powered_off),
                    style = MaterialTheme.typography.bodySmall,
                    color = InkSecondary,
                )
            }
            // The requested state is dropped and onToggle decides; the switch stays at `on` until
            // the caller passes a new value.
            Switch(
                checked = on,
                onCheckedChange = { onToggle() },
                enabled = enabled,
            )
        }

        Text(
            text = stringResource(R.string.brightness_pct, shownBrightness),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // Only the release calls onBrightnessChange, once per gesture; the slider is locked while
        // the light is off.
        Slider(
            value = draft.coerceIn(0f, 100f),
            onValueChange = {
                dragging = true
                draft = it
            },
            valueRange = 0f..100f,
            enabled = enabled && on,
            onValueChangeFinished = {
                dragging = false
                onBrightnessChange(draft.toInt().coerceIn(0, 100))
            },
        )
    }
}
