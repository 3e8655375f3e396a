/*
 * Renders one FAQ entry as a rounded, tappable surface card that keeps no state of its own. The
 * caller decides whether the card is open and must flip that choice in onClick, so the parent owns
 * which entry is expanded.
 */
package com.example.air_purifier.ui.help

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.data.HelpFaq
import com.example.air_purifier.ui.theme.InkSecondary

/**
 * One FAQ entry: the question always, the answer only while [expanded]. A tap anywhere on the card
 * calls [onClick].
 */
@Composable
internal fun FaqCard(faq: HelpFaq, expanded: Boolean, onClick: () -> Unit) {
    // Order matters: clip comes before background and clickable, so both the fill and the ripple
    // follow the 16dp corners, and clickable comes before padding, so the 14dp inset is tappable
    // too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The row holds the question and the arrow on one line, centred vertically against each
        // other.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the question all width left after the icon, so a long question wraps
            // instead of pushing the arrow off the card.
            Text(faq.question, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The arrow points up while open and down while closed, and its null description
            // leaves the question text as the spoken label.
            Icon(
                if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                tint = InkSecondary,
            )
        }
        // The 6dp column spacing applies only between children, so a closed card has no empty gap
        // under the question.
        if (expanded) {
            // The answer is drawn in the secondary ink at body size to set it apart from the bold
            // question.
            Text(faq.answer, color = InkSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
