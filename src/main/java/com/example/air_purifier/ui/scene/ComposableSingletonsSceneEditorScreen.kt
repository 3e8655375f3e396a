package com.example.air_purifier.ui.scene

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.inkSecondary

// Shared, non-capturing composable lambdas used by SceneEditorScreen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SceneEditorScreenKt` {
    /**
     * The key names this lambda's group in the composition, so it must stay distinct from every
     * other key in this object. tracked = false fits because the block reads no outer values. A
     * block that captured changing state would need tracking to recompose.
     */
    val `lambda$841199518`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 841199518,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_delete))
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver means this fits only slots whose content lambda has a RowScope
     * receiver.
     */
    val `lambda$1583687173`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 1583687173,
        tracked = false,
        block = @Composable fun RowScope.() {
            // The error colour marks this as the destructive action, set apart from Cancel.
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$893855683`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 893855683,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.cancel))
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The underscore in the name stands for the minus sign of the key. Negative keys are valid.
     */
    val `lambda$_36407505`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -36407505,
        tracked = false,
        block = @Composable fun() {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Same content as lambda$1583687173, but it is a separate instance. Its key must still differ
     * from that one, or the two would share a group.
     */
    val `lambda$749557852`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 749557852,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$2131427265`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2131427265,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = stringResource(R.string.save))
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_859225329`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -859225329,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_name))
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * This is the hint text for the empty name field, separate from the scene_name label.
     */
    val `lambda$_1317860848`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1317860848,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_name_hint))
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Heading and hint live in one lazy item, so they scroll as a single entry.
     */
    val `lambda$227392049`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 227392049,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            Text(
                text = stringResource(R.string.scene_devices),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.scene_devices_hint),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    val `lambda$_1738482962`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -1738482962,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            Text(
                text = stringResource(R.string.scene_no_devices),
                color = inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        },
    ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * These labels read nothing from any device, so one instance each can serve every row.
     */
    val `lambda$1224007703`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1224007703,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_device_skip))
        },
    ) as Function2<Composer, Int, Unit>

    val `lambda$1922316558`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = 1922316558,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_device_on))
        },
    ) as Function2<Composer, Int, Unit>

    val `lambda$_1445895985`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        key = -1445895985,
        tracked = false,
        block = @Composable fun() {
            Text(text = stringResource(R.string.scene_device_off))
        },
    ) as Function2<Composer, Int, Unit>
}
