/*
 * Prebuilt composable lambdas render each fixed label and icon of the device share screen from
 * string resources, so callers pass the same lambda instance as a slot argument instead of
 * building a new one at each call site. Each reads only resources through stringResource during
 * composition, so its text follows the current locale and configuration.
 */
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
object DeviceShareScreenSlots {
    internal val titleText: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.device_share))
        }
    /**
     * The contentDescription gives the icon a spoken label for accessibility services; passing
     * null would make it decorative and unannounced.
     */
    internal val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back)
            )
        }
    /**
     * This and startShareText both use R.string.start_share, so editing that string changes the
     * icon's description and the button text together.
     */
    internal val startShareIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = stringResource(R.string.start_share)
            )
        }
    /**
     * The RowScope receiver goes unused in the body but makes the type match slots whose content
     * runs in a row, as Material 3 button content does.
     */
    internal val goLoginText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.go_login))
        }
    internal val startShareText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.start_share))
        }
    internal val acceptText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.accept))
        }
    internal val rejectText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.reject))
        }
    internal val startDeviceShareText: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.start_device_share))
        }
    /**
     * Without a receiver this fits slots such as a text field's label.
     */
    internal val familyPhoneLabel: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.family_phone))
        }
    internal val remarkLabel: @Composable () -> Unit =
        @Composable {
            Text(stringResource(R.string.remark_optional))
        }
    internal val sendInviteText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.send_invite))
        }
    /**
     * Like the other RowScope texts, this suits a button slot in a dialog or action row.
     */
    internal val cancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.cancel))
        }
}
