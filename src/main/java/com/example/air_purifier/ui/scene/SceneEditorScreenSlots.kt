/*
 * Holds fixed composable lambdas for the scene editor as properties of a singleton object, so each
 * lambda is created once when the object first loads and the same instance is passed on every
 * recomposition. Each block calls stringResource when it composes, so the text follows the current
 * locale and configuration even though the lambda never changes. The receiver types decide where
 * each lambda fits: RowScope ones match Row-based button content such as TextButton, LazyItemScope
 * ones match lazy list item content, and plain ones fit any unscoped slot. No state is shared and
 * no call order is needed.
 */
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
internal object SceneEditorScreenSlots {
    /**
     * Built once and reused; the block reads no outer values, so one instance serves every
     * composition.
     */
    val deleteDialogTitle: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_delete))
        }

    /**
     * The theme's error colour is read at composition, so the red of this destructive label
     * follows the active colour scheme.
     */
    val deleteConfirmText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * No colour is given, so the text takes the content colour of whatever button hosts it.
     */
    val cancelText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.cancel))
        }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, and contentDescription gives screen
     * readers a label for an icon with no visible text.
     */
    val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.back),
            )
        }

    /**
     * Same content as deleteConfirmText, kept as its own instance for the top bar's delete action.
     */
    val deleteButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.delete),
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * Neutral styling, unlike the two delete labels, which use the error colour.
     */
    val saveText: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(R.string.save))
        }

    val nameLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_name))
        }

    val namePlaceholder: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_name_hint))
        }

    /**
     * A SemiBold titleMedium heading followed by a bodySmall hint in InkSecondary, both emitted
     * inside one list item.
     */
    val devicesHeader: @Composable LazyItemScope.() -> Unit =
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

    /**
     * Uses the same muted InkSecondary as the section hint, at bodyMedium size.
     */
    val noDevicesText: @Composable LazyItemScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.scene_no_devices),
                color = InkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    /**
     * The three chip labels carry only text, so their colour and selected look come from the chip
     * that hosts them.
     */
    val skipChipLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_skip))
        }

    val powerOnChipLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_on))
        }

    val powerOffChipLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(R.string.scene_device_off))
        }
}
