package com.example.air_purifier.ui.add

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.air_purifier.R

/** 외부 값을 캡처하지 않는 공유 컴포저블 람다 모음.
 *  QrScanScreen 의 뒤로가기 아이콘 람다 본문이 여기 담김.
 *  참조: R.string.back */
object QrScanScreenSlots {
    /* --- Icon (←) contentDescription --- */
    internal val backIcon: @Composable () -> Unit = @Composable {
        // Icon-only back arrow; the description from R.string.back is what accessibility services
        // announce for it.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}
