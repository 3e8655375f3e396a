package com.example.air_purifier.ui.scene

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.inkSecondary

// Shared, non-capturing composable lambdas used by SceneScreen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SceneScreenKt` {
    /**
     * This icon has no visible text, so contentDescription is all a screen reader announces for
     * it.
     */
    val `lambda$_450686198`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -450686198,
        tracked = false,
        block = @Composable fun() {
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = stringResource(R.string.scene_add),
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The 24.dp top padding spaces the empty-list message away from the content above it.
     */
    val `lambda$1229748177`: Function3<LazyGridItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1229748177,
        tracked = false,
        block = @Composable fun LazyGridItemScope.() {
            Text(
                text = stringResource(R.string.scene_empty),
                modifier = Modifier.padding(top = 24.dp),
                color = inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    ) as Function3<LazyGridItemScope, Composer, Int, Unit>

    val `lambda$2117691590`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 2117691590,
        tracked = false,
        block = @Composable fun() {
            // tint overrides the icon's default content colour with inkSecondary.
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = stringResource(R.string.scene_edit),
                tint = inkSecondary,
            )
        },
    ) as Function2<Composer, Int, Unit>
}
