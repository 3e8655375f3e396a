/*
 * Builds a fixed list of six FAQ entries. Each entry has a stable id, and its question and answer
 * are read from the given Context's string resources, so the text follows the current locale.
 */
package com.example.air_purifier.data

import android.content.Context
import com.example.air_purifier.R

object HelpContent {

    fun faqs(context: Context): List<HelpFaq> {
        // List order is the order callers receive, and the strings are resolved again on every
        // call.
        return listOf(
            HelpFaq("wifi_ssid", context.getString(R.string.faq_wifi_q), context.getString(R.string.faq_wifi_a)),
            HelpFaq("band_5g", context.getString(R.string.faq_5g_q), context.getString(R.string.faq_5g_a)),
            HelpFaq("smartconfig", context.getString(R.string.faq_mode_q), context.getString(R.string.faq_mode_a)),
            HelpFaq("account", context.getString(R.string.faq_account_q), context.getString(R.string.faq_account_a)),
            HelpFaq("share", context.getString(R.string.faq_share_q), context.getString(R.string.faq_share_a)),
            HelpFaq("feedback", context.getString(R.string.faq_feedback_q), context.getString(R.string.faq_feedback_a))
        )
    }
}
