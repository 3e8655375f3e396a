/*
 * Hosts the help screen, where three filter chips switch between an FAQ list, a feedback form and
 * the locally saved feedback history. Feedback items and one-shot messages come from HelpViewModel
 * as lifecycle-aware state, and messages surface as snackbars that are cleared once shown. The
 * form submits through viewModel.submit and, on success, may start the mail app and jump to the
 * history tab. One onEmail callback is shared by the form and the history, so both launch email
 * the same way.
 */
package com.example.air_purifier.ui.help

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.air_purifier.R
import com.example.air_purifier.data.FeedbackCategory
import com.example.air_purifier.data.FeedbackItem
import com.example.air_purifier.data.HelpContent
import com.example.air_purifier.ui.theme.InkSecondary
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 帮助与反馈：
 *  - 常见问题（[HelpContent.faqs]），一次只展开一条；
 *  - 提交反馈（保存在本机，或保存后用邮件发给客服）；
 *  - 我的反馈：本机保存的历史，每条都可再用邮件发送。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpFeedbackScreen(
    viewModel: HelpViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The activity context is needed to start the email intent and, in FaqList, to load localized
    // FAQ texts.
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so updates
    // in the background are not drawn.
    val items by viewModel.feedbackItems.collectAsStateWithLifecycle()
    // A null or blank message means there is nothing to show.
    val message by viewModel.message.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so the chosen tab goes back to FAQ after a
    // configuration change such as rotation.
    val tab = remember { mutableStateOf(HelpTab.FAQ) }
    // The host state is remembered so a snackbar being shown survives recomposition.
    val snackbar = remember { SnackbarHostState() }

    // Same pattern as the share screen: show, then clear so the same text can come again.
    LaunchedEffect(message) {
        // The delegated property is copied to a local val because Kotlin cannot smart-cast a
        // delegated property after the null check.
        val text = message
        if (!text.isNullOrBlank()) {
            // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs only
            // afterwards; if a new message arrives first, the effect restarts and the old clear is
            // skipped.
            snackbar.showSnackbar(text)
            viewModel.clearMessage()
        }
    }

    // Without an email app there is nothing to start; the feedback is saved either way.
    val onEmail: (FeedbackItem) -> Unit = remember(viewModel, context) {
        { item -> runCatching { context.startActivity(viewModel.emailIntent(item)) } }
    }

    // The top bar and body share the background colour, so the bar does not stand out as a
    // separate strip.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = helpFeedbackText,
                navigationIcon = {
                    IconButton(onClick = onBack, content = backIcon)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp),
        ) {
            // FlowRow lets the three chips wrap to a second line on narrow screens instead of
            // clipping.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = tab.value == HelpTab.FAQ,
                    onClick = { tab.value = HelpTab.FAQ },
                    label = faqText,
                    leadingIcon = helpOutlineIcon,
                )
                FilterChip(
                    selected = tab.value == HelpTab.FEEDBACK,
                    onClick = { tab.value = HelpTab.FEEDBACK },
                    label = submitFeedbackText,
                    leadingIcon = feedbackIcon,
                )
                FilterChip(
                    selected = tab.value == HelpTab.HISTORY,
                    onClick = { tab.value = HelpTab.HISTORY },
                    label = { Text(stringResource(R.string.my_feedback)) },
                    leadingIcon = { Icon(Icons.Outlined.History, contentDescription = null) },
                )
            }
            // Fixed gap between the chip row and whichever tab content follows.
            Spacer(Modifier.height(8.dp))

            // Only the selected tab is composed, so leaving a tab drops its remembered state; for
            // example, text typed in the form is lost on switching to FAQ.
            when (tab.value) {
                HelpTab.FAQ -> FaqList()
                // After a successful submit the screen moves to history, where the new entry is
                // listed.
                HelpTab.FEEDBACK -> FeedbackForm(
                    viewModel = viewModel,
                    onSubmitted = { tab.value = HelpTab.HISTORY },
                    onEmail = onEmail,
                )
                HelpTab.HISTORY -> FeedbackHistory(items, onEmail)
            }
        }
    }
}

@Composable
private fun FaqList() {
    // The context also keys the remembered FAQ list below.
    val context = LocalContext.current
    // Rebuilt with the context, so the texts follow the locale the activity was created with.
    val faqs = remember(context) { HelpContent.faqs(context) }
    // Holds at most one id, the entry shown as expanded, and starts with all entries closed.
    val expandedId = remember { mutableStateOf<String?>(null) }
    // The item content is rebuilt only when the FAQ list changes; expandedId is the same state
    // object each time, so the open entry is kept.
    val itemContent = remember(faqs) { FaqListItemContent(faqs, expandedId) }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The hint is the first lazy item, so it scrolls away with the list instead of staying
        // pinned.
        item(content = helpFeedbackHintItem)
        // Items are requested by count and index, and the id selector given with the list feeds
        // the keys, so per-item state follows the FAQ rather than its position.
        items(
            faqs.size,
            key = FaqListKeyFunction({ it.id }, faqs),
            contentType = FaqListContentTypeFunction(FaqListNullContentType, faqs),
        ) { index ->
            itemContent.Content(this, index)
        }
    }
}

@Composable
private fun FeedbackForm(
    viewModel: HelpViewModel,
    onSubmitted: () -> Unit,
    onEmail: (FeedbackItem) -> Unit,
) {
    // The form starts on the PROVISION category with empty fields each time it enters composition.
    var category by remember { mutableStateOf(FeedbackCategory.PROVISION) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }

    // Both buttons save locally first; the email one then hands the saved item to the mail app.
    // The inputs are cleared only when the repository accepted the feedback.
    fun submit(sendEmail: Boolean) {
        viewModel.submit(category, content, contact) { item ->
            content = ""
            contact = ""
            // The email intent is built from the saved item, not the fields, so clearing the
            // fields first does not affect it.
            if (sendEmail) onEmail(item)
            // Called last, because switching tabs takes this form out of composition.
            onSubmitted()
        }
    }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        item {
            Text(stringResource(R.string.feedback_category), style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(6.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chips follow the declaration order of FeedbackCategory, and the one matching
                // category is shown selected.
                FeedbackCategory.entries.forEach { current ->
                    FilterChip(
                        selected = category == current,
                        onClick = { category = current },
                        label = { Text(stringResource(current.labelRes())) },
                    )
                }
            }
        }
        item {
            // minLines 4 keeps the content box four lines tall even when empty, as a cue for a
            // longer description.
            OutlinedTextField(
                value = content,
                onValueChange = { content = it },
                label = feedbackContentText,
                placeholder = feedbackContentHintText,
                minLines = 4,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
        }
        item {
            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it },
                label = contactOptionalText,
                placeholder = contactHintText,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons take weight 1f, so they split the row evenly whatever their label
                // lengths.
                Button(
                    onClick = { submit(sendEmail = false) },
                    modifier = Modifier.weight(1f),
                    content = submitLocalButtonText,
                )
                OutlinedButton(
                    onClick = { submit(sendEmail = true) },
                    modifier = Modifier.weight(1f),
                    content = submitEmailButtonContent,
                )
            }
        }
        // The save hint sits last, under the buttons.
        item(content = feedbackSaveHintItem)
    }
}

@Composable
private fun FeedbackHistory(items: List<FeedbackItem>, onEmail: (FeedbackItem) -> Unit) {
    // An empty history shows a placeholder card and returns early, so no LazyColumn or formatter
    // is created.
    if (items.isEmpty()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.no_feedback), fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.no_feedback_hint),
                color = InkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        return
    }
    // Created once per composition of this list, with the device locale of that moment; times show
    // to the minute on a 24-hour clock.
    val formatter = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }
    // The item content is rebuilt whenever the list, the email callback or the formatter changes;
    // onEmail is itself remembered, so a new list is the usual cause.
    val itemContent = remember(items, onEmail, formatter) { FeedbackHistoryItemContent(items, onEmail, formatter) }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Keys from each item's id keep a row tied to its feedback when new entries shift
        // positions.
        items(
            items.size,
            key = FeedbackHistoryKeyFunction({ it.id }, items),
            contentType = FeedbackHistoryContentTypeFunction(FeedbackHistoryNullContentType, items),
        ) { index ->
            itemContent.Content(this, index)
        }
    }
}
