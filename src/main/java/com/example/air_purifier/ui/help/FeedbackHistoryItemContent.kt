/*
 * Draws one feedback entry of a lazy list from its index as a rounded card. The card has a header
 * with the category label and the creation time, then the feedback text, a contact line when one
 * was given, and a button that passes the item to onEmail. The item is read from items on each
 * composition, so the index must lie within that list.
 */
package com.example.air_purifier.ui.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.air_purifier.R
import com.example.air_purifier.data.FeedbackItem
import com.example.air_purifier.ui.theme.BrandTeal
import com.example.air_purifier.ui.theme.InkSecondary
import java.text.SimpleDateFormat
import java.util.Date

/**
 * One formatter object is shared by every row this class draws, so changing its pattern or time
 * zone changes the date on all of them.
 */
class FeedbackHistoryItemContent(
    private val items: List<FeedbackItem>,
    private val onEmail: Function1<FeedbackItem, Unit>,
    private val formatter: SimpleDateFormat,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the label all the width the date does not need, which pushes
                // the date to the right edge.
                Text(
                    stringResource(item.category.labelRes()),
                    modifier = Modifier.weight(1f),
                    color = BrandTeal,
                    fontWeight = FontWeight.SemiBold,
                )
                // Date reads createdAt as milliseconds since the epoch, so 0 would show the start
                // of 1970 in the formatter's time zone.
                Text(
                    formatter.format(Date(item.createdAt)),
                    color = InkSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(item.content, style = MaterialTheme.typography.bodyMedium)
            // A contact made only of spaces counts as blank, so it hides the line just as an empty
            // contact does.
            if (item.contact.isNotBlank()) {
                Text(
                    stringResource(R.string.contact_line, item.contact),
                    color = InkSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Keyed on both onEmail and item, so a new callback or a changed entry rebuilds the
            // lambda instead of sending a stale item.
            val onClick = remember(onEmail, item) {
                { onEmail(item) }
            }
            OutlinedButton(
                onClick = onClick,
                content = sendEmailButtonContent,
            )
        }
    }
}
