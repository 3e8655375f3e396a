/*
 * Edits one alarm as a local draft and hands the finished copy to onSave from either Done or Save,
 * while ringtone uploads and removals go out right away through their own callbacks. Each control
 * replaces the draft with a changed copy, and that triggers recomposition. Picking a ringtone runs
 * the file through readPickedAlarmSound. An accepted file is uploaded and selected in the draft; a
 * rejected one leaves an error message under the upload button. The time and removal dialogs are
 * composed after the Scaffold and open from their own state flags. SwitchRow and ProvideTitle give
 * the sections their layout.
 */
package com.example.air_purifier.ui.device

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.AlarmSound
import com.example.air_purifier.data.Catalog
import com.example.air_purifier.data.DeviceAlarm
import com.example.air_purifier.data.DeviceType
import com.example.air_purifier.i18n.purifierModeRes
import com.example.air_purifier.i18n.weekdayRes
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * Editor of one alarm: time, repeat days, note, sound and ringtone, and what the alarm switches on
 * (purifier and its mode, night light and its brightness). Nothing is sent until Done or Save,
 * which hand the edited copy to [onSave]. Ringtones are uploaded, removed and refreshed right away
 * through their own callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlarmEditScreen(
    alarm: DeviceAlarm,
    deviceType: DeviceType,
    availableAlarmSounds: List<AlarmSound>,
    canRemoveAlarmSounds: Boolean,
    onBack: () -> Unit,
    onSave: (DeviceAlarm) -> Unit,
    onSaveAlarmSound: (ByteArray, String, String) -> Unit,
    onRemoveAlarmSound: (String) -> Unit,
    onRefreshAlarmSounds: () -> Unit,
) {
    // The picker callback uses this context to reach the content resolver and to resolve error
    // strings outside composition.
    val context = LocalContext.current
    // Keyed on the alarm id, so a different alarm starts a fresh draft.
    var draft by remember(alarm.id) { mutableStateOf(alarm) }
    // While true, the time dialog at the end of this function is composed. Closing it by any route
    // sets this back to false.
    var showTimePicker by remember { mutableStateOf(false) }
    // Holds the name of the ringtone waiting for delete confirmation. A non-null value shows the
    // confirmation dialog, and it is cleared on both confirm and cancel.
    var pendingSoundRemoval by remember { mutableStateOf<String?>(null) }
    // Holds the message from the last rejected pick. It is not keyed on the alarm id, so it can
    // outlive a switch to another alarm until the next pick.
    var pickError by remember { mutableStateOf<String?>(null) }
    // In this screen it only chooses the note placeholder text.
    val isLight = deviceType == DeviceType.SMART_LIGHT

    // GetContent hands back a content uri; the file is checked here before it is uploaded.
    val pickSound = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Returns either an error or a checked sound, never both, so the two lines below act on a
        // single outcome.
        val result = readPickedAlarmSound(context, uri, availableAlarmSounds)
        // This is assigned on success too. The null error then wipes any message left by an
        // earlier rejected pick.
        pickError = result.error
        // The upload starts now, but the draft only changes locally: sound is switched on and the
        // new file is selected. The alarm itself still changes only through Done or Save.
        result.sound?.let { sound ->
            onSaveAlarmSound(sound.bytes, sound.fileName, sound.mime)
            draft = draft.copy(soundEnabled = true, soundName = sound.fileName)
        }
    }

    // The top bar's Done calls onSave(draft) just like the Save button at the bottom, so both
    // paths send the same draft.
    Scaffold(
        topBar = {
            TopAppBar(
                title = AlarmEditSlots.editAlarmTitle,
                navigationIcon = {
                    IconButton(onClick = onBack, content = AlarmEditSlots.backIcon)
                },
                actions = {
                    TextButton(
                        onClick = { onSave(draft) },
                        content = AlarmEditSlots.doneButtonText
                    )
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Time
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the title take the leftover width, which pushes the time button
                // to the far end.
                Column(modifier = Modifier.weight(1f)) {
                    ProvideTitle(AlarmEditSlots.alarmTimeTitle)
                }
                // The dialog reads the draft's hour and minute when it opens, so it always starts
                // from the current draft time.
                TextButton(onClick = { showTimePicker = true }) {
                    Text(draft.timeText(), style = MaterialTheme.typography.headlineSmall)
                }
            }

            // Repeat days, 1 = Monday … 7 = Sunday
            Text(stringResource(R.string.repeat), fontWeight = FontWeight.SemiBold)
            // FlowRow wraps the seven chips onto more lines when the width runs out.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each day id comes straight from this loop. A tap removes the day if the draft
                // has it and adds it otherwise, so two taps on the same chip bring days back to
                // where it started.
                for (day in 1..7) {
                    FilterChip(
                        selected = day in draft.days,
                        onClick = {
                            draft = draft.copy(
                                days = if (day in draft.days) draft.days - day else draft.days + day
                            )
                        },
                        label = { Text(stringResource(weekdayRes(day))) }
                    )
                }
            }

            // Note
            OutlinedTextField(
                value = draft.label,
                onValueChange = { draft = draft.copy(label = it) },
                modifier = Modifier.fillMaxWidth(),
                label = AlarmEditSlots.alarmNoteLabel,
                placeholder = {
                    Text(stringResource(if (isLight) R.string.alarm_note_hint_light else R.string.alarm_note_hint))
                },
                singleLine = true
            )

            // Sound on / off
            SwitchRow(
                title = stringResource(R.string.ordinary_alarm),
                subtitle = stringResource(if (draft.soundEnabled) R.string.ordinary_alarm_on else R.string.ordinary_alarm_off),
                checked = draft.soundEnabled,
                onCheckedChange = { draft = draft.copy(soundEnabled = it) }
            )

            // Turning sound off only hides this section. soundName stays in the draft and comes
            // back when sound is turned on again.
            if (draft.soundEnabled) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        ProvideTitle(AlarmEditSlots.ringtonePickTitle)
                    }
                    TextButton(onClick = onRefreshAlarmSounds) {
                        Text(stringResource(R.string.refresh))
                    }
                }
                // A blank sound name plays the default ringtone.
                val selectedName = draft.soundName.ifBlank { Catalog.LOCAL_ALARM_SOUNDS.first() }
                // A tap on either the row or its radio button selects the sound, so both write the
                // same soundName.
                availableAlarmSounds.forEach { sound ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { draft = draft.copy(soundName = sound.name) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The match ignores case. For example, a saved soundName of "DEFAULT.OGG"
                        // still marks the "default.ogg" entry as selected.
                        RadioButton(
                            selected = sound.name.equals(selectedName, ignoreCase = true),
                            onClick = { draft = draft.copy(soundName = sound.name) }
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(alarmSoundLabel(sound))
                            Text(
                                stringResource(if (sound.isLocal) R.string.alarm_ringtone_local else R.string.alarm_ringtone_custom),
                                color = InkSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Built-in ringtones can't be removed.
                        if (!sound.isLocal && canRemoveAlarmSounds) {
                            // This only marks the ringtone for removal. Nothing is removed until
                            // the confirmation dialog is accepted.
                            IconButton(
                                onClick = { pendingSoundRemoval = sound.name },
                                content = AlarmEditSlots.deleteRingtoneIcon
                            )
                        }
                    }
                }
                // This is also true when the list is empty, so the hint then shows with no rows
                // above it.
                if (availableAlarmSounds.none { !it.isLocal }) {
                    Text(
                        stringResource(R.string.alarm_ringtone_empty_custom),
                        color = InkSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Uploading needs the same rights as removing: control of a cloud device.
                OutlinedButton(
                    onClick = {
                        pickError = null
                        pickSound.launch("audio/*")
                    },
                    enabled = canRemoveAlarmSounds,
                    modifier = Modifier.fillMaxWidth(),
                    content = AlarmEditSlots.uploadRingtoneButtonContent
                )
                // The message comes from readPickedAlarmSound and stays until the next pick
                // starts.
                pickError?.let {
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }

            // Purifier with the alarm (air purifier only)
            if (deviceType == DeviceType.AIR_PURIFIER) {
                // The switch and mode chips only show for an air purifier. For other device types
                // the draft's purifier fields pass through to onSave unchanged.
                SwitchRow(
                    title = stringResource(R.string.enable_purifier),
                    subtitle = stringResource(if (draft.purifierEnabled) R.string.enable_purifier_on else R.string.enable_purifier_off),
                    checked = draft.purifierEnabled,
                    onCheckedChange = { draft = draft.copy(purifierEnabled = it) }
                )
                // Modes are shown only while the purifier is on. Turning it off keeps purifierMode
                // in the draft.
                if (draft.purifierEnabled) {
                    Text(stringResource(R.string.purifier_mode), fontWeight = FontWeight.SemiBold)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Exactly one mode chip matches by equality. A stored mode outside 1..4
                        // leaves every chip unselected until one is tapped.
                        for (mode in 1..4) {
                            FilterChip(
                                selected = draft.purifierMode == mode,
                                onClick = { draft = draft.copy(purifierMode = mode) },
                                label = { Text(stringResource(purifierModeRes(mode))) }
                            )
                        }
                    }
                }
            }

            // Night light (the lamp itself for a smart light) with its brightness
            SwitchRow(
                title = stringResource(R.string.night_light),
                subtitle = if (draft.nightLightEnabled) {
                    // Brightness is passed as a format argument, so the string resource decides
                    // how the percent appears.
                    stringResource(R.string.night_light_on, draft.nightLightBrightness)
                } else {
                    stringResource(R.string.powered_off)
                },
                checked = draft.nightLightEnabled,
                onCheckedChange = { draft = draft.copy(nightLightEnabled = it) }
            )
            // The slider and its label only appear while the night light is on. The brightness
            // value stays in the draft either way.
            if (draft.nightLightEnabled) {
                Text(stringResource(R.string.brightness_pct, draft.nightLightBrightness))
                // Clamping the displayed value keeps an out-of-range stored brightness inside the
                // slider range. New values are cut to whole numbers, so 57.8 is stored as 57.
                Slider(
                    value = draft.nightLightBrightness.toFloat().coerceIn(0f, 100f),
                    onValueChange = { draft = draft.copy(nightLightBrightness = it.toInt().coerceIn(0, 100)) },
                    valueRange = 0f..100f
                )
            }

            // Sends the same draft as the Done action in the top bar.
            Button(onClick = { onSave(draft) }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.save))
            }
        }
    }

    // The picker state is created each time the dialog enters composition, so it starts from the
    // draft's time. It always uses the 24-hour format.
    if (showTimePicker) {
        val timeState = rememberTimePickerState(initialHour = draft.hour, initialMinute = draft.minute, is24Hour = true)
        // Only confirm copies the picked hour and minute into the draft. Dismissing the dialog or
        // pressing cancel throws the picker's values away.
        AlertDialog(
            onDismissRequest = { showTimePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        draft = draft.copy(hour = timeState.hour, minute = timeState.minute)
                        showTimePicker = false
                    },
                    content = AlarmEditSlots.timeConfirmButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { showTimePicker = false },
                    content = AlarmEditSlots.timeCancelButtonText
                )
            },
            title = { Text(stringResource(R.string.set_alarm_time)) },
            text = { TimePicker(state = timeState) }
        )
    }

    // The dialog stays up for as long as a name is pending. On confirm, the name is cleared before
    // onRemoveAlarmSound runs, which closes the dialog in the same step.
    pendingSoundRemoval?.let { name ->
        AlertDialog(
            onDismissRequest = { pendingSoundRemoval = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingSoundRemoval = null
                        onRemoveAlarmSound(name)
                        // A removed ringtone can no longer ring; fall back to the default one.
                        if (draft.soundName.equals(name, ignoreCase = true)) draft = draft.copy(soundName = "")
                    },
                    content = AlarmEditSlots.deleteButtonText
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingSoundRemoval = null },
                    content = AlarmEditSlots.deleteCancelButtonText
                )
            },
            title = AlarmEditSlots.deleteRingtoneTitle,
            text = { Text(alarmSoundLabel(AlarmSound(name, "custom"))) }
        )
    }
}

/**
 * Wraps a shared title lambda so it gets the section title style without that lambda knowing about
 * it.
 */
@Composable
private fun ProvideTitle(title: @Composable () -> Unit) {
    // The shared title lambdas draw a plain Text; this only gives them the section weight.
    ProvideTextStyle(
        MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold),
        content = title
    )
}

/**
 * Only the Switch reacts to taps. The title and subtitle in this row are not clickable.
 */
@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The text column takes the leftover width, which keeps the switch against the end edge.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = InkSecondary, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

// Built-in ringtones have translated names; uploaded ones show their file name.
@Composable
private fun alarmSoundLabel(sound: AlarmSound): String =
    when (sound.name.lowercase()) {
        "default.ogg" -> stringResource(R.string.alarm_ringtone_default)
        "dreamcatcher.ogg" -> stringResource(R.string.alarm_sound_dreamcatcher)
        "nightingale.ogg" -> stringResource(R.string.alarm_sound_nightingale)
        else -> sound.name
    }

/**
 * Reads a picked file and checks it the way the device accepts ringtones: an allowed extension, a
 * valid leaf name, at most [Catalog.MAX_ALARM_SOUND_BYTES], no clash with a built-in name, and at
 * most [Catalog.MAX_CUSTOM_SOUNDS] custom ringtones (a same-named upload replaces its namesake).
 */
private fun readPickedAlarmSound(
    context: Context,
    uri: Uri,
    availableAlarmSounds: List<AlarmSound>,
): PickedAlarmSoundResult {
    // The resolver serves both the metadata query and the byte read further down.
    val resolver = context.contentResolver
    // Stays null if the query fails, returns no row, or has no usable name column.
    var displayName: String? = null
    // Stays null when the provider does not report a size. The size check below then passes, and
    // the check after reading catches a large file.
    var size: Long? = null
    // Any exception from the query is swallowed here, and the checks continue with whatever was
    // read, possibly nothing.
    runCatching {
        // use closes the cursor when the block ends, including when an exception is thrown inside
        // it.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                val nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = c.getColumnIndex(OpenableColumns.SIZE)
                // getColumnIndex gives -1 for a missing column. Checking isNull as well avoids
                // reading a null cell as text or as a number.
                if (nameIndex >= 0 && !c.isNull(nameIndex)) displayName = c.getString(nameIndex)
                if (sizeIndex >= 0 && !c.isNull(sizeIndex)) size = c.getLong(sizeIndex)
            }
        }
    }
    // With no display name, this falls back to the uri's last path segment, or an empty string
    // when that is missing too.
    val name = Catalog.alarmSoundLeafName(displayName ?: uri.lastPathSegment.orEmpty())
    // All name and size checks run before anything is read, so a rejected file is never loaded
    // into memory.
    if (!Catalog.isAllowedAlarmSoundFile(name)) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_bad_type))
    }
    // The type check comes first. A file with a bad extension is reported as a bad type, even if
    // its name is also invalid.
    if (!Catalog.isValidAlarmSoundName(name)) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_bad_name))
    }
    // Only a size the provider reports can reject the file here. An unknown size counts as 0.
    if ((size ?: 0L) > Catalog.MAX_ALARM_SOUND_BYTES) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_too_large))
    }
    // The match against built-in names ignores case, so "Default.ogg" is refused when a built-in
    // "default.ogg" exists.
    if (availableAlarmSounds.any { it.isLocal && it.name.equals(name, ignoreCase = true) }) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_local_locked))
    }
    // Every non-local sound counts toward the limit.
    val customs = availableAlarmSounds.filter { !it.isLocal }
    // At the limit, only a name exactly equal to an existing custom name passes, and that upload
    // replaces the file. For example, with the limit reached, re-uploading an existing name passes
    // while any new name is refused.
    if (customs.size >= Catalog.MAX_CUSTOM_SOUNDS && customs.none { it.name == name }) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_limit))
    }
    // A null stream or a read failure gives the same bad-type error as an unsupported extension.
    val bytes = runCatching { resolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
        ?: return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_bad_type))
    // Checks the real byte count. This covers providers that reported no size or a wrong one.
    if (bytes.size > Catalog.MAX_ALARM_SOUND_BYTES) {
        return PickedAlarmSoundResult(error = context.getString(R.string.alarm_ringtone_too_large))
    }
    // The MIME type comes from Catalog, which takes both the file name and the type the resolver
    // reports, which may be null.
    val mime = Catalog.mimeForAlarmSound(name, resolver.getType(uri))
    // Success always carries the leaf name checked above, and the editor then stores that name as
    // soundName.
    return PickedAlarmSoundResult(sound = PickedAlarmSound(bytes, name, mime))
}
