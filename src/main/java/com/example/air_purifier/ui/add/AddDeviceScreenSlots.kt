package com.example.air_purifier.ui.add

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.BrandTeal

/** 외부 값을 캡처하지 않는 공유 컴포저블 람다 모음.
 *  AddDeviceScreen 의 stringResource 기반 람다 본문이 여기 담김.
 *  참조: R.string.back / done / skip_provision / next_configure_name / need_location /
 *        ap_select_ssid_title/message / got_it / refresh / authorize_now / open_app_settings /
 *        open_location / clear_qr / wifi_ssid_home / wifi_ssid_placeholder / scan_ssid /
 *        start_provision / cancel / retry / wifi_password / confirm / choose_home_wifi /
 *        home_wifi_manual / device_bind_id_hint / scan_device_id / device_bind_id_required */
object AddDeviceScreenSlots {
    /* --- Icon (←) 뒤로가기 --- */
    internal val backIcon: @Composable () -> Unit = @Composable {
        // Icon-only, so this description is all a screen reader announces. stringResource must run
        // inside composition, which is why every entry here is a composable lambda and not a plain
        // string.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }

    /* --- M3 TextButton (완료) --- */
    internal val doneText: @Composable RowScope.() -> Unit = @Composable {
        // The RowScope receiver lets this be passed straight into a button content slot. Bold sets
        // this action apart from the plain labels.
        Text(stringResource(R.string.done), fontWeight = FontWeight.Bold)
    }

    /* --- M3 TextButton (프로비저닝 건너뛰기) --- */
    internal val skipProvisionText: @Composable RowScope.() -> Unit = @Composable {
        // Strings resolve on each composition, so a locale or configuration change updates the
        // label without rebuilding these objects.
        Text(stringResource(R.string.skip_provision))
    }

    /* --- M3 Button (다음 — 기기 이름 설정) --- */
    internal val nextConfigureNameText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.next_configure_name))
    }

    /* --- Icon (LocationOn tint) --- */
    internal val locationIcon: @Composable () -> Unit = @Composable {
        // Decorative: a null description makes accessibility services skip it, and BrandTeal
        // replaces the inherited content colour.
        Icon(
            Icons.Outlined.LocationOn,
            contentDescription = null,
            tint = BrandTeal,
        )
    }

    /* --- 위치 권한 필요 안내 텍스트 --- */
    internal val needLocationText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.need_location))
    }

    /* --- AP SSID 선택 안내 제목 --- */
    internal val apSelectSsidTitleText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.ap_select_ssid_title))
    }

    /* --- AP SSID 선택 안내 본문 --- */
    internal val apSelectSsidMessageText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.ap_select_ssid_message))
    }

    /* --- TextButton (확인) --- */
    internal val gotItText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.got_it))
    }

    /* --- TextButton (새로고침) --- */
    internal val refreshText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.refresh))
    }

    /* --- Button content (위치 권한 지금 허용 — LocationOn 아이콘 + 라벨) --- */
    internal val authorizeNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // No description because the label beside it already names the action; giving one would
        // make the button read twice.
        Icon(Icons.Outlined.LocationOn, contentDescription = null)
        // An 8.dp gap keeps the icon and the label apart inside the button row.
        Spacer(Modifier.size(8.dp))
        Text(stringResource(R.string.authorize_now))
    }

    /* --- TextButton (앱 설정 열기) --- */
    internal val openAppSettingsText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.open_app_settings))
    }

    /* --- TextButton (위치 설정 열기) --- */
    internal val openLocationText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.open_location))
    }

    /* --- TextButton (QR 지우기) --- */
    internal val clearQrText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.clear_qr))
    }

    /* --- 홈 와이파이 SSID 라벨 / placeholder --- */
    internal val wifiSsidHomeLabel: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.wifi_ssid_home))
    }

    internal val wifiSsidPlaceholderText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.wifi_ssid_placeholder))
    }

    /* --- TextButton (SSID 검색) --- */
    internal val scanSsidText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.scan_ssid))
    }

    /* --- Button (프로비저닝 시작) --- */
    internal val startProvisionText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.start_provision))
    }

    /* --- OutlinedButton (취소) --- */
    internal val cancelText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.cancel))
    }

    /* --- Button (다음 — 기기 이름 설정) --- */
    internal val nextAfterProvisionText: @Composable RowScope.() -> Unit = @Composable {
        // Same resource as nextConfigureNameText; editing that string changes both buttons.
        Text(stringResource(R.string.next_configure_name))
    }

    /* --- Button (다시 시도) --- */
    internal val retryText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.retry))
    }

    /* --- Wi-Fi 비밀번호 라벨 --- */
    internal val wifiPasswordText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.wifi_password))
    }

    /* --- TextButton (확인) --- */
    internal val confirmText: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.confirm))
    }

    /* --- TextButton (취소) --- */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
        // Same string as cancelText, kept as its own instance for a different slot.
        Text(stringResource(R.string.cancel))
    }

    /* --- 홈 Wi-Fi 선택 텍스트 --- */
    internal val chooseHomeWifiText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.choose_home_wifi))
    }

    /* --- 홈 Wi-Fi SSID / 수동 입력 텍스트 --- */
    internal val wifiSsidHomeItem: @Composable () -> Unit = @Composable {
        // Reuses wifi_ssid_home like wifiSsidHomeLabel, so both places always show the same text.
        Text(stringResource(R.string.wifi_ssid_home))
    }

    internal val homeWifiManualText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.home_wifi_manual))
    }

    /* --- 장치 바인딩 ID 힌트 --- */
    internal val deviceBindIdHintText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.device_bind_id_hint))
    }

    /* --- QR 스캔 아이콘 (contentDescription 포함) --- */
    internal val scanDeviceIdIcon: @Composable () -> Unit = @Composable {
        // Has a description, unlike the other decorative icons, since no text comes with it here
        // to name the scan action.
        Icon(
            Icons.Outlined.QrCodeScanner,
            contentDescription = stringResource(R.string.scan_device_id),
        )
    }

    /* --- 장치 바인딩 ID 필수 안내 --- */
    internal val deviceBindIdRequiredText: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.device_bind_id_required))
    }
}
