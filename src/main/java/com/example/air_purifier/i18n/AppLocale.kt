/*
 * Reads the saved language from private shared preferences and returns a context whose resources
 * use that locale; for the system choice the base context is returned unchanged.
 */
package com.example.air_purifier.i18n

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import com.example.air_purifier.data.AppLanguage
import java.util.Locale

object AppLocale {
    const val PREFS_NAME = "xinjia_settings_v1"
    const val KEY_LANGUAGE = "app_language"

    fun wrap(base: Context): Context {
        val sp = base.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val raw = sp.getString(KEY_LANGUAGE, AppLanguage.SYSTEM.name)
        // A missing or unknown stored name falls back to SYSTEM instead of throwing, because
        // valueOf rejects names that match no entry.
        val lang = runCatching { AppLanguage.valueOf(raw.orEmpty()) }.getOrDefault(AppLanguage.SYSTEM)
        return apply(base, lang)
    }

    fun apply(base: Context, language: AppLanguage): Context {
        if (language == AppLanguage.SYSTEM) return base
        val tag = language.tag
        val locale = Locale.forLanguageTag(tag ?: "")
        // This also changes the process-wide default locale, not just the returned context.
        Locale.setDefault(locale)

        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(locale))
        return base.createConfigurationContext(config)
    }
}
