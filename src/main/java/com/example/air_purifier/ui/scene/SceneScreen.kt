/*
 * Shows the user's scenes as an adaptive grid of cards and swaps the whole screen for
 * SceneEditorScreen when a scene is picked. The two remembered values, selectedScene and editing,
 * choose what is shown: a non-null selectedScene opens the editor, and editing marks it as a new
 * draft. A tap on a card goes through runScene, which reports the scene id to the caller and may
 * show a snackbar. A long press opens an edit menu. sceneTitle and sceneSubtitle swap in localized
 * text for built-in template scenes that have no steps.
 */
package com.example.air_purifier.ui.scene

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SmartDevice
import com.example.air_purifier.ui.components.Adaptive
import com.example.air_purifier.ui.theme.InkSecondary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SceneScreen(
    scenes: List<Scene>,
    devices: List<SmartDevice> = emptyList(),
    notificationsEnabled: Boolean = true,
    onRunScene: (String) -> Unit = {},
    onSaveScene: (Scene) -> Unit = {},
    onDeleteScene: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // A non-null value replaces the grid with the editor. Every editor callback sets it back to
    // null to return to the grid.
    var selectedScene by remember { mutableStateOf<Scene?>(null) }
    var editing by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val context: Context = LocalContext.current

    // Reads the delegated state into a local so the null check smart-casts, and so the delete
    // lambda below captures this exact scene.
    val activeScene = selectedScene
    if (activeScene != null) {
        SceneEditorScreen(
            scene = activeScene,
            devices = devices,
            isNew = editing,
            onBack = {
                selectedScene = null
                editing = false
            },
            onSave = { saved ->
                onSaveScene(saved)
                selectedScene = null
                editing = false
            },
            onDelete = if (editing) null else {
                {
                    // The delete callback is only built for an existing scene (editing false), so
                    // a fresh draft never offers delete. After the callback, both state values are
                    // reset so the grid shows again.
                    onDeleteScene(activeScene.id)
                    selectedScene = null
                    editing = false
                }
            },
        )
        // Returning early means the grid and the SnackbarHost are not composed while the editor is
        // open.
        return
    }

    Box(modifier = modifier.fillMaxSize()) {
        // GridCells.Adaptive fits as many columns as the minimum card width allows, so the column
        // count follows the screen width.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(Adaptive.sceneCardMinWidth),
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // maxLineSpan makes the header take a full row whatever the column count.
            item(span = { GridItemSpan(maxLineSpan) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.scene),
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.scene_hint),
                            color = InkSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // Builds an unsaved draft with a fresh UUID, an empty name and the "air" and
                    // "orange" keys. It reaches onSaveScene only through the editor's onSave.
                    IconButton(
                        onClick = {
                            editing = true
                            selectedScene = Scene(
                                id = UUID.randomUUID().toString(),
                                name = "",
                                iconKey = "air",
                                accentKey = "orange",
                            )
                        },
                    ) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.scene_add))
                    }
                }
            }

            // When the list is empty, the header still shows and this message takes the place of
            // the cards.
            if (scenes.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        stringResource(R.string.scene_empty),
                        color = InkSecondary,
                        modifier = Modifier.padding(vertical = 24.dp),
                    )
                }
            }

            // Keying by id keeps each card's remembered menu state attached to its scene when the
            // list changes. Lazy grids reject duplicate keys, so scene ids must be unique.
            items(scenes, key = { it.id }) { scene ->
                val title = sceneTitle(scene)
                // Each card keeps its own expanded flag, so opening one menu leaves the others
                // closed.
                var menuExpanded by remember { mutableStateOf(false) }

                // Runs the scene and, when notifications are on, confirms it with a snackbar.
                fun run(title: String) =
                    runScene(onRunScene, scene, scope, notificationsEnabled, snackbarHostState, context, title)

                // Wrapping the card in a Box anchors the DropdownMenu to that card's position.
                Box(modifier = Modifier.fillMaxWidth()) {
                    SceneCard(
                        icon = scene.icon,
                        palette = scene.accent,
                        title = title,
                        subtitle = sceneSubtitle(scene),
                        onClick = { run(title) },
                        modifier = Modifier.fillMaxWidth(),
                        onLongClick = { menuExpanded = true },
                    )
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Editing an existing scene sets editing to false, so the editor gets
                        // isNew = false and a delete callback.
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.edit)) },
                            leadingIcon = SceneScreenSlots.editIcon,
                            onClick = {
                                menuExpanded = false
                                editing = false
                                selectedScene = scene
                            },
                        )
                    }
                }
            }
        }
        // The host is placed after the grid inside the Box, so snackbars draw over the bottom of
        // the grid.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(16.dp),
        )
    }
}

/**
 * For a built-in scene with no steps, the title is looked up by templateId, or by id when
 * templateId is null. For example, builtIn true, no steps, templateId null and id "3" gives the
 * scene_sleep string. An unmatched key such as "7" falls back to the stored name.
 */
@Composable
private fun sceneTitle(scene: Scene): String =
    if (scene.steps.isEmpty() && scene.builtIn) {
        when (scene.templateId ?: scene.id) {
            "1" -> stringResource(R.string.scene_home)
            "2" -> stringResource(R.string.scene_away)
            "3" -> stringResource(R.string.scene_sleep)
            "4" -> stringResource(R.string.scene_movie)
            else -> scene.name
        }
    } else {
        // Custom or edited scenes show their name, and a blank name falls back to the generic
        // scene label.
        scene.name.ifBlank { stringResource(R.string.scene) }
    }

/**
 * Uses the same built-in check and key lookup as sceneTitle, so a title and its subtitle always
 * come from the same branch.
 */
@Composable
private fun sceneSubtitle(scene: Scene): String =
    if (scene.steps.isEmpty() && scene.builtIn) {
        when (scene.templateId ?: scene.id) {
            "1" -> stringResource(R.string.scene_home_sub)
            "2" -> stringResource(R.string.scene_away_sub)
            "3" -> stringResource(R.string.scene_sleep_sub)
            "4" -> stringResource(R.string.scene_movie_sub)
            else -> scene.subtitle
        }
    } else {
        scene.subtitle
    }

/** Runs [scene] and, when notifications are on, confirms it with a snackbar. */
internal fun runScene(
    onRunScene: (String) -> Unit,
    scene: Scene,
    scope: CoroutineScope,
    notificationsEnabled: Boolean,
    snackbarHostState: SnackbarHostState,
    context: Context,
    title: String,
) {
    // The caller is told first and synchronously. The snackbar comes after, in a coroutine,
    // because showSnackbar suspends until the snackbar is dismissed.
    onRunScene(scene.id)
    scope.launch {
        if (notificationsEnabled) {
            // The already resolved title is formatted into scene_executed. With notifications off,
            // the coroutine still launches but shows nothing.
            snackbarHostState.showSnackbar(context.getString(R.string.scene_executed, title))
        }
    }
}

/**
 * combinedClickable needs the ExperimentalFoundationApi opt-in to handle both tap and long press
 * on one card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SceneCard(
    icon: ImageVector,
    palette: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: () -> Unit = {},
) {
    Card(modifier = modifier.combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title text beside it already names
            // the scene.
            Icon(icon, contentDescription = null, tint = palette)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // A blank subtitle leaves out the second line entirely rather than leaving empty
                // space.
                if (subtitle.isNotBlank()) {
                    Text(subtitle, color = InkSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
