/*
 * Runs a live voice conversation inside a bottom sheet that opens at near full height. The panel
 * collects the view model's state flows and shows device chips, the message history, an error
 * line, a status line and a round toggle button. The conversation starts when the panel first
 * composes, asking for RECORD_AUDIO first if it isn't granted; tapping the idle button takes the
 * same path. The view model holds all conversation state, and the sheet only calls start, stop and
 * selectDevice on it.
 */
package com.example.air_purifier.ui.voice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * 语音对话 BottomSheet：进入自动开始实时对话；关闭 sheet 即结束。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceChatSheet(
    viewModel: VoiceViewModel,
    onDismiss: () -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full expansion, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Keyed on the view model, so stopConversation runs whenever the sheet leaves composition or the
    // view model changes, whatever route closed the sheet.
    DisposableEffect(viewModel) {
        onDispose { viewModel.stopConversation() }
    }
    // The dismiss request is only forwarded. The conversation stops through the effect above once
    // the caller removes the sheet from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        VoiceChatPanel(
            viewModel = viewModel,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.88f)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        )
    }
}

@Composable
fun VoiceChatPanel(
    viewModel: VoiceViewModel,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every new value
    // recomposes the panel.
    val messages by viewModel.messages.collectAsStateWithLifecycle()
    val devices by viewModel.devices.collectAsStateWithLifecycle()
    val selectedDeviceId by viewModel.selectedDeviceId.collectAsStateWithLifecycle()
    val isConversationActive by viewModel.conversation.collectAsStateWithLifecycle()
    val isUserSpeaking by viewModel.userSpeaking.collectAsStateWithLifecycle()
    val isTtsPlaying by viewModel.ttsPlaying.collectAsStateWithLifecycle()
    val error by viewModel.error.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // When permission is denied nothing starts, so the panel stays idle and the button can ask
    // again.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) viewModel.startConversation()
    }

    // Keyed on Unit, so this runs once each time the panel enters composition and not on
    // recomposition. Reopening the sheet starts a new conversation.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            viewModel.startConversation()
        } else {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = stringResource(R.string.voice_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(R.string.voice_device),
            style = MaterialTheme.typography.labelLarge,
            color = InkSecondary,
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The "no device" chip always comes first and is selected whenever the selected id is
            // null.
            item {
                FilterChip(
                    selected = selectedDeviceId == null,
                    onClick = { viewModel.selectDevice(null) },
                    label = { Text(stringResource(R.string.voice_no_device)) },
                )
            }
            // Only ids exactly 36 characters long, the length of a hyphenated UUID string, get a
            // chip, and at most the first 8 of those. For example, 10 matching devices give 8
            // chips.
            val uuidDevices = devices.filter { it.id.length == 36 }.take(8)
            items(uuidDevices, key = { it.id }) { device ->
                FilterChip(
                    selected = selectedDeviceId == device.id,
                    onClick = { viewModel.selectDevice(device.id) },
                    label = { Text(device.name, maxLines = 1) },
                )
            }
        }
        // A weight of 1f gives the history whatever height is left after the fixed rows, so it
        // shrinks when the error line appears.
        VoiceHistoryPanel(
            messages = messages,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(vertical = 8.dp),
            emptyText = stringResource(R.string.voice_empty),
        )
        // A null or blank error shows no line at all.
        error?.takeIf { it.isNotBlank() }?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The branch order sets priority: an inactive conversation shows the start hint, and user
        // speech outranks TTS playback when both flags are true.
        Text(
            text = when {
                !isConversationActive -> stringResource(R.string.voice_tap_start)
                isUserSpeaking -> stringResource(R.string.voice_user_speaking)
                isTtsPlaying -> stringResource(R.string.voice_assistant_talking)
                else -> stringResource(R.string.voice_listening)
            },
            style = MaterialTheme.typography.bodySmall,
            color = InkSecondary,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            VoiceCircleButton(
                conversation = isConversationActive,
                userSpeaking = isUserSpeaking,
                ttsPlaying = isTtsPlaying,
                onClick = {
                    if (isConversationActive) {
                        // Stopping from the button keeps the sheet open, so a second tap restarts
                        // the conversation without reopening the sheet.
                        viewModel.stopConversation()
                    } else if (ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The permission is checked again on each tap because it can be revoked
                        // while the sheet is open.
                        viewModel.startConversation()
                    } else {
                        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                },
            )
        }
    }
}
