/*
 * Holds fixed composable lambdas for the scene list as properties of a singleton object, so each
 * is allocated once and reused on every composition. The two icon lambdas have no receiver and fit
 * any plain composable slot. emptyText's LazyGridItemScope receiver ties it to lazy grid item
 * content. All strings are resolved through stringResource when the lambdas compose.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary

// Shared, non-capturing composable lambdas used by SceneScreen.
internal object SceneScreenSlots {
    val addSceneIcon: @Composable () -> Unit =
        @Composable {
            // Because the icon stands alone with no visible text, contentDescription is its only
            // accessible label.
            Icon(
                imageVector = Icons.Outlined.Add,
                contentDescription = stringResource(R.string.scene_add),
            )
        }

    val emptyText: @Composable LazyGridItemScope.() -> Unit =
        @Composable {
            // The 24.dp top padding moves the message down from the top edge of its grid cell. It
            // is muted with InkSecondary.
            Text(
                text = stringResource(R.string.scene_empty),
                modifier = Modifier.padding(top = 24.dp),
                color = InkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

    val editIcon: @Composable () -> Unit =
        @Composable {
            // tint overrides the icon's default content colour with InkSecondary.
            Icon(
                imageVector = Icons.Outlined.Edit,
                contentDescription = stringResource(R.string.scene_edit),
                tint = InkSecondary,
            )
        }
}
