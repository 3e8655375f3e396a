/*
 * Renders a voice conversation transcript as a scrolling list of chat bubbles, or as a centred
 * placeholder message when there are no lines. VoiceHistoryPanel chooses between the two layouts
 * and hands each line to VoiceHistoryBubble. The bubble aligns and colours itself by role and
 * shows a role label with the local time above the text. Because the scroll state can be passed
 * in, a caller can share it, and the panel moves that state to the last line whenever the number
 * of lines changes.
 */
package com.example.air_purifier.ui.voice

import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.VoiceChatLine
import com.example.air_purifier.ui.theme.BrandOrange
import com.example.air_purifier.ui.theme.InkSecondary
import java.util.Date

/**
 * Scrolling transcript of the voice conversation; shows [emptyText] when there are no messages.
 */
@Composable
fun VoiceHistoryPanel(
    messages: List<VoiceChatLine>,
    modifier: Modifier = Modifier,
    emptyText: String = stringResource(R.string.voice_history_empty),
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(12.dp)
) {
    // Keep the newest line in view whenever the transcript grows.
    LaunchedEffect(messages.size) {
        // The effect is keyed on the size alone, so replacing a line without changing the count
        // does not scroll. The guard avoids scrolling to lastIndex -1 on an empty list.
        // scrollToItem jumps without animation.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    // The early return below means the LazyColumn is not composed while the list is empty.
    if (messages.isEmpty()) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = emptyText,
                style = MaterialTheme.typography.bodyMedium,
                color = InkSecondary
            )
        }
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Each key combines the timestamp, the role and the text's hash, so existing rows keep
        // their identity as new lines are appended.
        items(
            messages,
            key = { "${it.atMillis}-${it.role}-${it.text.hashCode()}" }
        ) { line ->
            VoiceHistoryBubble(line)
        }
    }
}

@Composable
private fun VoiceHistoryBubble(line: VoiceChatLine) {
    // Only the exact role "user" counts as the user. Any other role gets the start alignment, the
    // surface colours and the second label.
    val isUser = line.role == "user"
    val context = LocalContext.current
    // A timestamp of zero or below yields empty time text. getTimeFormat follows the device's 12-
    // or 24-hour setting.
    val timeText = if (line.atMillis <= 0) ""
        else DateFormat.getTimeFormat(context).format(Date(line.atMillis))

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
    ) {
        val roleLabel = if (isUser) {
            stringResource(R.string.voice_role_you)
        } else {
            stringResource(R.string.voice_role_aura)
        }
        Text(
            text = roleLabel + if (timeText.isNotBlank()) "  $timeText" else "",
            style = MaterialTheme.typography.labelSmall,
            color = InkSecondary,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp)
        )
        // The clip comes before the background so the fill takes the rounded shape. The padding
        // comes after it so the padding sits inside the bubble.
        Text(
            text = line.text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(
                    if (isUser) BrandOrange else MaterialTheme.colorScheme.surfaceVariant
                )
                .padding(horizontal = 12.dp, vertical = 8.dp)
        )
    }
}
