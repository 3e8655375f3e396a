package com.example.air_purifier.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.i18n.illustrationRes

/**
 * 自适应"内容宽度上限"：把内容限在 [maxWidth] 内并顶部居中。
 * 宽度 < [maxWidth] 时它不限制任何东西（原样铺满）。[content] 提供 `BoxScope`。
 */
@Composable
fun AdaptiveContent(
    modifier: Modifier = Modifier,
    maxWidth: Dp = Adaptive.contentMaxWidth,
    content: @Composable BoxScope.() -> Unit,
) {
    // The outer box fills the parent so the inner box has room to be centered.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn comes before fillMaxWidth, so the box is as wide as the parent up to maxWidth.
        // Once wider, the outer TopCenter alignment centers it.
        Box(Modifier.widthIn(max = maxWidth).fillMaxWidth(), contentAlignment = Alignment.TopStart, content = content)
    }
}

/**
 * 设备类型的示意图（枚举驱动）。
 * 调用方负责尺寸/底色 modifier 和 contentDescription。[enabled]=false 时 alpha 0.5（disabled 置灰语义）。
 */
@Composable
fun DeviceTypeArt(
    type: DeviceType,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    enabled: Boolean = true,
    alignment: Alignment = Alignment.Center,
) {
    val painter = painterResource(type.illustrationRes())
    // The padding follows the caller's modifier, so the image sits 3dp inside the caller's size
    // and background.
    Image(painter, contentDescription, modifier.padding(3.dp), alignment, ContentScale.Fit, alpha = if (enabled) 1f else 0.5f)
}
