package com.example.air_purifier.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.air_purifier.R

// Stateless composable lambdas shared by the device share screen.
object ComposableSingletonsDeviceShareScreenKt {
    /**
     * Each lambda captures nothing, so one shared instance serves every call site and
     * recomposition. stringResource is called inside the lambda, so the text follows the current
     * configuration, such as locale, at composition time.
     */
    internal val `lambda$262419635`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.device_share))
        }
    internal val `lambda$428439571`: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        }
    /**
     * This reuses the start_share string as the icon's content description, so screen readers
     * announce the same label as the button text below.
     */
    internal val `lambda$_393697695`: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = stringResource(R.string.start_share)
            )
        }
    /**
     * The RowScope receiver matches content slots that lay out their children in a Row. A plain ()
     * -> Unit lambda would not fit those slots.
     */
    internal val `lambda$390908203`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.go_login))
        }
    internal val `lambda$_34487120`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.start_share))
        }
    internal val `lambda$1000211204`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.accept))
        }
    internal val `lambda$959719874`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.reject))
        }
    internal val `lambda$702997585`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.start_device_share))
        }
    internal val `lambda$1493860448`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.family_phone))
        }
    internal val `lambda$_438454327`: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.remark_optional))
        }
    internal val `lambda$_1909250952`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.send_invite))
        }
    internal val `lambda$768275894`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.cancel))
        }
}
