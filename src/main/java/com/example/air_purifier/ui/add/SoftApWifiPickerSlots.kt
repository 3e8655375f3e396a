package com.example.air_purifier.ui.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.air_purifier.R

/** 외부 값을 캡처하지 않는 공유 컴포저블 람다 모음.
 *  SoftApWifiPicker 의 TextButton 콘텐츠 람다 본문이 여기 담김.
 *  참조: R.string.wifi_open_system_fallback */
object SoftApWifiPickerSlots {
    /* --- TextButton content (시스템 Wi-Fi 설정 열기) --- */
    internal val wifiOpenSystemFallbackText: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver matches the TextButton content slot; the text resolves at
        // composition and follows the current locale.
        Text(stringResource(R.string.wifi_open_system_fallback))
    }
}
