package com.example.air_purifier.ui.scene

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.Scene
import com.example.air_purifier.data.SceneActions
import com.example.air_purifier.data.SceneLooks
import com.example.air_purifier.data.SceneStep
import com.example.air_purifier.data.SmartDevice

/** Edits a scene's name, icon and per-device steps; [onDelete] is null for a new scene. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SceneEditorScreen(
    scene: Scene,
    devices: List<SmartDevice>,
    isNew: Boolean,
    onBack: () -> Unit,
    onSave: (Scene) -> Unit,
    onDelete: (() -> Unit)?,
) {
    var name by remember(scene.id) { mutableStateOf(scene.name) }
    var iconKey by remember(scene.id) { mutableStateOf(scene.iconKey) }
    val actions = remember(scene.id) { mutableStateMapOf<String, SceneStep>().apply { scene.steps.forEach { put(it.deviceId, it) } } }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (isNew) R.string.scene_add else R.string.scene_edit)) },
                navigationIcon = { IconButton(onClick = onBack, content = SceneEditorScreenSlots.backIcon) },
                actions = { if (onDelete != null) TextButton(onClick = { confirmDelete = true }, content = SceneEditorScreenSlots.deleteButtonText) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = SceneEditorScreenSlots.nameLabel,
                    placeholder = SceneEditorScreenSlots.namePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            item {
                Text(stringResource(R.string.scene_icon))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SceneLooks.iconKeys.forEach { key ->
                        FilterChip(
                            selected = key == iconKey,
                            onClick = { iconKey = key },
                            label = { Icon(SceneLooks.icon(key), contentDescription = key) },
                        )
                    }
                }
            }
            item(content = SceneEditorScreenSlots.devicesHeader)
            if (devices.isEmpty()) item(content = SceneEditorScreenSlots.noDevicesText)
            items(
                count = devices.size,
                key = SceneEditorScreenItemsKey({ (it as SmartDevice).id }, devices),
                contentType = SceneEditorScreenItemsContentType(SceneEditorScreenItemsDefaultContentType, devices),
                itemContent = SceneEditorScreenItemsContent(devices, actions).content,
            )
            item {
                Button(
                    onClick = {
                        val steps = devices.mapNotNull { actions[it.id] }
                        onSave(
                            scene.copy(
                                name = name.trim(),
                                iconKey = iconKey,
                                accentKey = SceneLooks.accentKeyOf(iconKey),
                                steps = steps,
                                subtitle = SceneActions.subtitleOf(steps, devices),
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = SceneEditorScreenSlots.saveText,
                )
            }
        }
    }

    if (confirmDelete && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = SceneEditorScreenSlots.deleteDialogTitle,
            text = { Text(stringResource(R.string.scene_delete_confirm)) },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }, content = SceneEditorScreenSlots.deleteConfirmText)
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = SceneEditorScreenSlots.cancelText) },
        )
    }
}

/** One device with its scene step: skip (null), power on, or power off. */
@Composable
fun SceneDeviceRow(device: SmartDevice, step: SceneStep?, onChange: (SceneStep?) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(device.name, modifier = Modifier.weight(1f))
        FilterChip(selected = step?.power == null, onClick = { onChange(null) }, label = SceneEditorScreenSlots.skipChipLabel)
        FilterChip(
            selected = step?.power == true,
            onClick = { onChange((step ?: SceneStep(device.id)).copy(power = true)) },
            label = SceneEditorScreenSlots.powerOnChipLabel,
        )
        FilterChip(
            selected = step?.power == false,
            onClick = { onChange((step ?: SceneStep(device.id)).copy(power = false)) },
            label = SceneEditorScreenSlots.powerOffChipLabel,
        )
    }
}
