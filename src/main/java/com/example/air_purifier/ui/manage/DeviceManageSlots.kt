/*
 * Supplies fixed composable slot content (button labels, dialog titles, field labels and icons) as
 * lambdas stored once in an object, so callers pass the same instances on every recomposition
 * instead of creating new ones. Each lambda looks up its string resource when it is composed, so
 * the text follows the current locale.
 */
package com.example.air_purifier.ui.manage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.BrandTeal

// Shared composable lambdas used by the device management screen.
@Suppress("ktlint:standard:function-naming")
object DeviceManageSlots {
    /**
     * The RowScope receiver lets this go into slots that expect row content, such as button
     * content, and the theme's error colour marks the action as destructive.
     */
    internal val removeButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.remove), color = MaterialTheme.colorScheme.error) }
    /**
     * Shows the same text as editCancelButtonText, but the two are separate lambda instances.
     */
    internal val removeCancelButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }
    internal val removeDeviceTitle: @Composable () -> Unit =
        { Text(stringResource(R.string.remove_device)) }
    internal val deviceManageTitle: @Composable () -> Unit =
        { Text(stringResource(R.string.device_manage)) }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and its content description is what
     * accessibility services read.
     */
    internal val backIcon: @Composable () -> Unit =
        { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back)) }
    internal val addDeviceIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Add, contentDescription = stringResource(R.string.add_device)) }
    internal val goAddDeviceButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.go_add_device)) }
    /**
     * The tint is a fixed brand colour, whereas removeIcon takes the theme's error colour and so
     * follows the active colour scheme.
     */
    internal val editIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.Edit, contentDescription = stringResource(R.string.edit), tint = BrandTeal) }
    internal val removeIcon: @Composable () -> Unit =
        { Icon(Icons.Outlined.DeleteOutline, contentDescription = stringResource(R.string.remove),
            tint = MaterialTheme.colorScheme.error) }
    internal val editDeviceTitle: @Composable () -> Unit =
        { Text(stringResource(R.string.edit_device)) }
    /**
     * This has no RowScope receiver, so it fits plain slots such as a text field label.
     */
    internal val deviceNameLabel: @Composable () -> Unit =
        { Text(stringResource(R.string.device_name)) }
    internal val saveButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.save)) }
    internal val editCancelButtonText: @Composable RowScope.() -> Unit =
        { Text(stringResource(R.string.cancel)) }
}
