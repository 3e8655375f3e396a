package com.example.air_purifier.ui.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.air_purifier.R

/** Compose `lambda-N` 싱글톤 보관소(컴파일러 자동생성 취급).
 *  SoftApWifiPicker 의 TextButton 콘텐츠 람다 본문이 여기 담김.
 *  참조: R.string.wifi_open_system_fallback */
object ComposableSingletonsSoftApWifiPickerKt {
    /* --- TextButton content (시스템 Wi-Fi 설정 열기) --- */
    internal val wifiOpenSystemFallbackText: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver matches the TextButton content slot; the text resolves at
        // composition and follows the current locale.
        Text(stringResource(R.string.wifi_open_system_fallback))
    }
}
