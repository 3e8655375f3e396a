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
internal object ComposableSingletonsAlarmEditScreenKt {
    /**
     * Each value is built once when the object loads and reused, so callers pass the same instance
     * on every recomposition instead of allocating a new lambda. None captures outside values.
     */
    internal val `lambda$686969760`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.edit_alarm)) }

    internal val `lambda$1456262912`: @Composable () -> Unit =
        @Composable {
            // stringResource resolves during composition, so the description follows the current
            // locale.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    /**
     * The RowScope receiver lets this be passed as button content, though the body never uses it.
     */
    internal val `lambda$-643889605`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val `lambda$1795543481`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.done)) }

    internal val `lambda$-64553367`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_note)) }

    internal val `lambda$-987664099`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_pick)) }

    internal val `lambda$1984735677`: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    internal val `lambda$1623354632`: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.Outlined.Delete, contentDescription = stringResource(R.string.alarm_ringtone_delete))
        }

    /**
     * The icon has no content description because the text beside it already names the action for
     * accessibility services.
     */
    internal val `lambda$-669799548`: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(imageVector = Icons.Outlined.CloudUpload, contentDescription = null)
            // The 8.dp start padding keeps the label from touching the icon in the row.
            Text(text = stringResource(R.string.alarm_ringtone_upload), modifier = Modifier.padding(start = 8.dp))
        }

    internal val `lambda$-832114647`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.delete)) }

    /**
     * Same text as the other cancel lambdas but under its own key, so merging them means updating
     * every caller.
     */
    internal val `lambda$1510302695`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val `lambda$1759611074`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_delete)) }

    internal val `lambda$-58326057`: @Composable () -> Unit =
        @Composable { Text(text = stringResource(R.string.alarm_time)) }

    internal val `lambda$565014327`: @Composable () -> Unit =
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }

    internal val `lambda$-2136277518`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.cancel)) }

    internal val `lambda$-639013776`: @Composable RowScope.() -> Unit =
        @Composable { Text(text = stringResource(R.string.confirm)) }
}
