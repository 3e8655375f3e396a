/*
 * Holds help-screen feedback state: it passes the repository's feedback list straight through,
 * sends new feedback to the repository and turns the outcome into a single user-facing message,
 * and builds an email Intent for a saved item. The message stays set until clearMessage is called,
 * so the UI shows it and then clears it.
 */
package com.example.air_purifier.ui.help

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import com.example.air_purifier.R
import com.example.air_purifier.data.FeedbackCategory
import com.example.air_purifier.data.FeedbackItem
import com.example.air_purifier.data.FeedbackRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HelpViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = FeedbackRepository(application)

    val feedbackItems: StateFlow<List<FeedbackItem>> = repository.items

    /**
     * Null means nothing to show. StateFlow skips a value equal to the current one, so the same
     * text does not re-emit until it is cleared.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message = _message.asStateFlow()

    fun clearMessage() {
        _message.value = null
    }

    /**
     * onSuccess is called only after the success message is set. On failure, the exception's
     * message is shown, or a generic string if it has none.
     */
    fun submit(category: FeedbackCategory, content: String, contact: String, onSuccess: (FeedbackItem) -> Unit) {
        repository.submit(category, content, contact)
            .onSuccess {
                _message.value = getApplication<Application>().getString(R.string.feedback_saved)
                onSuccess(it)
            }
            .onFailure {
                _message.value = it.message ?: getApplication<Application>().getString(R.string.submit_failed)
            }
    }

    fun emailIntent(item: FeedbackItem): Intent {
        val app = getApplication<Application>()
        val category = app.getString(item.category.labelRes())
        // Blank or whitespace-only contacts get a placeholder string.
        val contact = item.contact.ifBlank { app.getString(R.string.email_contact_empty) }
        val body = buildString {
            appendLine(app.getString(R.string.email_category, category))
            appendLine(app.getString(R.string.email_contact, contact))
            appendLine()
            appendLine(item.content)
        }
        // SENDTO with a bare mailto: URI offers only email apps; the recipient comes from
        // EXTRA_EMAIL.
        return Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf(FeedbackRepository.SUPPORT_EMAIL))
            putExtra(Intent.EXTRA_SUBJECT, app.getString(R.string.email_subject, category))
            putExtra(Intent.EXTRA_TEXT, body)
        }
    }

}
