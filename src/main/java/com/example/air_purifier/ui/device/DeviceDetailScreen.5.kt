package com.example.air_purifier.ui.device

import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.example.air_purifier.R
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.i18n.installModeOptionRes
import com.example.air_purifier.i18n.levelOptionRes

/**
 * Unchecking reports nothing; only the newly checked value is sent.
 */
private fun notifyIfChecked(checked: Boolean, onChange: (Int) -> Unit, value: Int) {
    if (checked) onChange(value)
}

@Composable
private fun installModeLabel(device: SmartDevice, i: Int) {
    Text(stringResource(installModeOptionRes(device.type, i)))
}

private fun notifyIfChosen(checked: Boolean, onChange: (Int) -> Unit, value: Int) {
    if (checked) onChange(value)
}

@Composable
private fun levelOrDefaultLabel(device: SmartDevice, i: Int) {
    Text(
        when (device.type) {
            // Only these types have per-type option labels; any other type shows the generic level
            // string with i filled in.
            DeviceType.AIR_PURIFIER,
            DeviceType.AIR_CONDITIONER,
            DeviceType.SMART_LIGHT,
            DeviceType.MMWAVE_FALL,
            DeviceType.MMWAVE_VITAL,
            DeviceType.MMWAVE_RADAR -> stringResource(levelOptionRes(device.type, i))
            else -> stringResource(R.string.level_n, i)
        },
    )
}

/**
 * toInt truncates toward zero, so a slider at 2.9 reports 2.
 */
private fun sliderValueChanged(onChange: (Int) -> Unit, v: Float) {
    onChange(v.toInt())
}

/**
 * 单行标题：禁止整段换行；过长则按可用宽度自动缩小字号，保证始终一行显示。
 * 使用 [TextAutoSize.StepBased] 在 [minFontSize, 当前 style 字号] 范围内缩放（为空时上限取 22sp 级）。
 */
@Composable
private fun FitSingleLineText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleLarge,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    minFontSize: TextUnit = 12.sp,
) {
    // StepBased needs a concrete upper bound, so a style without a font size falls back to 22sp.
    val maxSp = when {
        style.fontSize != TextUnit.Unspecified -> style.fontSize
        else -> 22.sp
    }
    // The text stays on one line and shrinks in steps down to minFontSize; only text still too
    // wide at that size is cut with an ellipsis.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        color = color,
        fontWeight = fontWeight,
        style = style,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Ellipsis,
        autoSize = TextAutoSize.StepBased(minFontSize = minFontSize, maxFontSize = maxSp),
    )
}
