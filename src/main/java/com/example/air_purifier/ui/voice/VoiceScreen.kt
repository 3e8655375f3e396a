/*
 * Shows the voice chat screen: a top bar whose back button calls onBack, above a history panel
 * that renders the chat lines collected from the given flow.
 */
package com.example.air_purifier.ui.voice

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.air_purifier.data.VoiceChatLine
import kotlinx.coroutines.flow.StateFlow

// 语音对话界面：显示对话文本
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceScreen(
    messages: StateFlow<List<VoiceChatLine>>,
    onBack: () -> Unit,
) {
    // Collection follows the lifecycle, so the list recomposes on each new emission only while the
    // screen is at least started.
    val lines by messages.collectAsStateWithLifecycle()
    // The Scaffold's content padding goes before the extra 12dp horizontal inset, so the panel
    // sits below the top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Aurora AI助理") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("返回") }
                },
            )
        },
    ) { padding ->
        VoiceHistoryPanel(
            messages = lines,
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 12.dp),
        )
    }
}
