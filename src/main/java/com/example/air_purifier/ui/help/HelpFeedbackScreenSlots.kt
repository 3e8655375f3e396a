/*
 * Holds ready-made composable lambdas that fill the text, icon and button slots of the help and
 * feedback screen, so a screen can pass them straight to slot parameters. Each lambda reads its
 * string resource only when it is composed. Lambdas without a receiver fit plain slots. Those with
 * a LazyItemScope receiver fit lazy-list items, and those with a RowScope receiver fit button
 * content. No state is kept or shared.
 */
package com.example.air_purifier.ui.help

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.air_purifier.R
import com.example.air_purifier.ui.theme.InkSecondary

/** 帮助与反馈页面共用的 Composable 内容（标题、图标、按钮文字等） */
internal val helpFeedbackText = @Composable { Text(stringResource(R.string.help_feedback)) }
/**
 * Unlike the other icons, this one has a localized content description, so accessibility services
 * announce it. The others pass null and are treated as decorative.
 */
internal val backIcon = @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back)) }
internal val faqText = @Composable { Text(stringResource(R.string.faq)) }
internal val helpOutlineIcon = @Composable { Icon(Icons.AutoMirrored.Outlined.HelpOutline, contentDescription = null) }
internal val submitFeedbackText = @Composable { Text(stringResource(R.string.submit_feedback)) }
internal val feedbackIcon = @Composable { Icon(Icons.Outlined.Feedback, contentDescription = null) }
/**
 * The LazyItemScope receiver lets this be passed directly as a lazy-list item. The 4dp bottom
 * padding separates the hint from the item that follows.
 */
internal val helpFeedbackHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.help_feedback_hint),
        style = MaterialTheme.typography.bodySmall,
        color = InkSecondary,
        modifier = Modifier.padding(bottom = 4.dp),
    )
}
/**
 * Uses the same small secondary style as the hint above, but has no bottom padding.
 */
internal val feedbackSaveHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.feedback_save_hint),
        style = MaterialTheme.typography.bodySmall,
        color = InkSecondary,
    )
}
internal val feedbackContentText = @Composable { Text(stringResource(R.string.feedback_content)) }
internal val feedbackContentHintText = @Composable { Text(stringResource(R.string.feedback_content_hint)) }
internal val contactOptionalText = @Composable { Text(stringResource(R.string.contact_optional)) }
internal val contactHintText = @Composable { Text(stringResource(R.string.contact_hint)) }
/**
 * The RowScope receiver matches the content parameter of Material3 buttons.
 */
internal val submitLocalButtonText: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.submit_local)) }
/**
 * The icon, an 8dp gap and the label are laid out in the button's row. The icon has no description
 * because the label beside it already names the action.
 */
internal val submitEmailButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.MailOutline, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.submit_email))
}
/**
 * Same layout as submitEmailButtonContent, differing only in the string resource.
 */
internal val sendEmailButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.MailOutline, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.send_email))
}
