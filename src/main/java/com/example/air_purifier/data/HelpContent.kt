package com.example.air_purifier.data

import android.content.Context
import com.example.air_purifier.R

/**
 * Builds the FAQ from string resources on every call, so the text follows the given context's
 * current locale.
 */
object HelpContent {

    fun faqs(context: Context): List<HelpFaq> {
        val q1 = context.getString(R.string.faq_wifi_q)
        val a1 = context.getString(R.string.faq_wifi_a)
        val q2 = context.getString(R.string.faq_5g_q)
        val a2 = context.getString(R.string.faq_5g_a)
        val q3 = context.getString(R.string.faq_mode_q)
        val a3 = context.getString(R.string.faq_mode_a)
        val q4 = context.getString(R.string.faq_account_q)
        val a4 = context.getString(R.string.faq_account_a)
        val q5 = context.getString(R.string.faq_share_q)
        val a5 = context.getString(R.string.faq_share_a)
        val q6 = context.getString(R.string.faq_feedback_q)
        val a6 = context.getString(R.string.faq_feedback_a)
        // The ids are fixed literals that don't depend on language. The entries come back in this
        // order.
        return listOf(
            HelpFaq("wifi_ssid", q1, a1),
            HelpFaq("band_5g", q2, a2),
            HelpFaq("smartconfig", q3, a3),
            HelpFaq("account", q4, a4),
            HelpFaq("share", q5, a5),
            HelpFaq("feedback", q6, a6)
        )
    }
}
