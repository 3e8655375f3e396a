package com.example.air_purifier.data

/**
 * App UI language.
 *
 * SYSTEM defers to the device locale.
 *
 * [tag] is the BCP-47 locale tag; null only for SYSTEM.
 *
 * [nativeName] is the endonym shown in the language picker; SYSTEM has no fixed name.
 */
enum class AppLanguage(val tag: String?, val nativeName: String) {
    /**
     * Entry order is declaration order, so reordering changes ordinals and any list built from
     * entries.
     */
    SYSTEM(null, ""),
    ZH_CN("zh-CN", "简体中文"),
    ZH_TW("zh-TW", "繁體中文"),
    EN("en", "English"),
    JA("ja", "日本語"),
    KO("ko", "한국어"),
    FR("fr", "Français"),
    DE("de", "Deutsch"),
    IT("it", "Italiano"),
    PT_BR("pt-BR", "Português (Brasil)"),
    TR("tr", "Türkçe");
}
