package com.example.air_purifier.ui.scene

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary

// Shared, non-capturing composable lambdas used by SceneEditorScreen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsSceneEditorScreenKt {
    /**
     * Built once and reused; the block reads no outer values, so one instance serves every
     * composition.
     */
    val `lambda$841199518`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_delete))
        }

    /**
     * The RowScope receiver means this fits only slots whose content lambda has a RowScope
     * receiver.
     */
    val `lambda$1583687173`: @Composable RowScope.() -> Unit =
        @Composable {
            // The error colour marks this as the destructive action, set apart from Cancel.
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        }

    val `lambda$893855683`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * The underscore in the name stands for the minus sign of the key. Negative keys are valid.
     */
    val `lambda$_36407505`: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    /**
     * Same content as lambda$1583687173, but it is a separate instance. Its key must still differ
     * from that one, or the two would share a group.
     */
    val `lambda$749557852`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        }

    val `lambda$2131427265`: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.save))
        }

    val `lambda$_859225329`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_name))
        }

    /**
     * This is the hint text for the empty name field, separate from the scene_name label.
     */
    val `lambda$_1317860848`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_name_hint))
        }

    /**
     * Heading and hint live in one lazy item, so they scroll as a single entry.
     */
    val `lambda$227392049`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.scene_devices),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.scene_devices_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

    val `lambda$_1738482962`: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.scene_no_devices),
                color = InkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * These labels read nothing from any device, so one instance each can serve every row.
     */
    val `lambda$1224007703`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_skip))
        }

    val `lambda$1922316558`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_on))
        }

    val `lambda$_1445895985`: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_off))
        }
}
