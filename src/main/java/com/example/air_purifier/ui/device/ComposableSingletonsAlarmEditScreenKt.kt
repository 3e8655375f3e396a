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
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R

// Shared, stateless composable lambdas used by the alarm edit screens.
internal object `ComposableSingletons$AlarmEditScreenKt` {
    /**
     * Each value is built once when the object loads and reused, so callers pass the same instance
     * on every recomposition instead of allocating a new lambda. The first argument is the group
     * key and must stay unique within this object. False marks the lambda as untracked, which fits
     * because it captures no outside values.
     */
    internal val `lambda$686969760`: @Composable () -> Unit = composableLambdaInstance(
        686969760, false,
        @Composable { Text(text = stringResource(R.string.edit_alarm)) }
    ) as @Composable () -> Unit

    internal val `lambda$1456262912`: @Composable () -> Unit = composableLambdaInstance(
        1456262912, false,
        @Composable {
            // stringResource resolves during composition, so the description follows the current
            // locale.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver lets this be passed as button content, though the body never uses it.
     */
    internal val `lambda$-643889605`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -643889605, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.cancel)) }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1795543481`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1795543481, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.done)) }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-64553367`: @Composable () -> Unit = composableLambdaInstance(
        -64553367, false,
        @Composable { Text(text = stringResource(R.string.alarm_note)) }
    ) as @Composable () -> Unit

    internal val `lambda$-987664099`: @Composable () -> Unit = composableLambdaInstance(
        -987664099, false,
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_pick)) }
    ) as @Composable () -> Unit

    internal val `lambda$1984735677`: @Composable () -> Unit = composableLambdaInstance(
        1984735677, false,
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    ) as @Composable () -> Unit

    internal val `lambda$1623354632`: @Composable () -> Unit = composableLambdaInstance(
        1623354632, false,
        @Composable {
            Icon(imageVector = Icons.Outlined.Delete, contentDescription = stringResource(R.string.alarm_ringtone_delete))
        }
    ) as @Composable () -> Unit

    /**
     * The icon has no content description because the text beside it already names the action for
     * accessibility services.
     */
    internal val `lambda$-669799548`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -669799548, false,
        @Composable { _: RowScope ->
            Icon(imageVector = Icons.Outlined.CloudUpload, contentDescription = null)
            // The 8.dp start padding keeps the label from touching the icon in the row.
            Text(text = stringResource(R.string.alarm_ringtone_upload), modifier = Modifier.padding(start = 8.dp))
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-832114647`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -832114647, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.delete)) }
    ) as @Composable RowScope.() -> Unit

    /**
     * Same text as the other cancel lambdas but under its own key, so merging them means updating
     * every caller.
     */
    internal val `lambda$1510302695`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1510302695, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.cancel)) }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1759611074`: @Composable () -> Unit = composableLambdaInstance(
        1759611074, false,
        @Composable { Text(text = stringResource(R.string.alarm_ringtone_delete)) }
    ) as @Composable () -> Unit

    internal val `lambda$-58326057`: @Composable () -> Unit = composableLambdaInstance(
        -58326057, false,
        @Composable { Text(text = stringResource(R.string.alarm_time)) }
    ) as @Composable () -> Unit

    internal val `lambda$565014327`: @Composable () -> Unit = composableLambdaInstance(
        565014327, false,
        @Composable {
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
        }
    ) as @Composable () -> Unit

    internal val `lambda$-2136277518`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -2136277518, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.cancel)) }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-639013776`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -639013776, false,
        @Composable { _: RowScope -> Text(text = stringResource(R.string.confirm)) }
    ) as @Composable RowScope.() -> Unit
}
