/*
 * Supplies fixed slot contents (titles, back and delete icons, button labels) for the alarm edit,
 * ringtone pick and delete, and alarm time screens. Callers read these properties and pass them
 * into composable slot parameters. The RowScope-receiver values fit button-content slots, and the
 * plain ones fit title, icon and label slots. Text is resolved with stringResource at composition
 * time, so labels follow the current locale. No state is shared and no call order is needed.
 */
package com.example.air_purifier.ui.device

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R

// Shared, stateless composable lambdas used by the alarm edit screens.
internal object AlarmEditSlots {
    /**
     * Each value is built once when the object loads and reused, so callers pass the same instance
     * on every recomposition instead of allocating a new lambda. None captures outside values.
     */
    internal val editAlarmTitle: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.edit_alarm)) }

    internal val backIcon: @Composable () -> Unit =
        @Composable {
            // The description comes from a resource so screen readers announce the button, and the
            // AutoMirrored icon flips its direction in right-to-left layouts.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    /**
     * The RowScope receiver matches a button's content slot type, so a plain () -> Unit value
     * would not type-check there.
     */
    internal val editCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val doneButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.done)) }

    internal val alarmNoteLabel: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_note)) }

    internal val ringtonePickTitle: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_pick)) }

    /**
     * Same content as backIcon but a separate value, so changing one back icon leaves the others
     * untouched.
     */
    internal val ringtoneBackIcon: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    internal val deleteRingtoneIcon: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.Outlined.Delete, contentDescription = stringResource(R.string.alarm_ringtone_delete))
        }

    internal val uploadRingtoneButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // The description is null because the Text beside it already names the action, so
            // screen readers do not announce it twice.
            Icon(imageVector = Icons.Outlined.CloudUpload, contentDescription = null)
            // Start padding of 8.dp spaces the label from the icon and swaps sides under
            // right-to-left layout.
            Text(text = stringResource(R.string.alarm_ringtone_upload), modifier = Modifier.padding(start = 8.dp))
        }

    internal val deleteButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.delete)) }

    /**
     * Same text as the other cancel lambdas but a value of its own, so merging them means updating
     * every caller.
     */
    internal val deleteCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    /**
     * Shares the alarm_ringtone_delete string with deleteRingtoneIcon's description, so editing
     * that resource changes both.
     */
    internal val deleteRingtoneTitle: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_delete)) }

    internal val alarmTimeTitle: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_time)) }

    internal val timeBackIcon: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    internal val timeCancelButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    /**
     * Uses the confirm string, a different resource from the done string in doneButtonText.
     */
    internal val timeConfirmButtonText: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.confirm)) }
}
