/*
 * Stores the chosen interface language in shared preferences and translates source strings into
 * English through a map loaded from an asset on first use. For any other language the text comes
 * back unchanged.
 */
package com.sellatro.app.ui.theme

import android.content.Context

import androidx.compose.runtime.compositionLocalOf

import org.json.JSONObject

import java.util.Locale

/**
 * 当前界面语言代码（"" 跟随系统、"zh-Hans"、"en"），由 VoiceFlowTheme 按偏好提供。
 */
val LocalAppleLanguage = compositionLocalOf { "" }

object AppleUiLanguage {
    private const val PREFS = "voiceflow_prefs"

    private const val KEY = "settings.uiLanguage"

    val options = listOf("跟随系统" to "", "简体中文" to "zh-Hans", "English" to "en")

    /**
     * The map is parsed on the first English lookup and then kept for the life of the process. The
     * volatile field and the recheck inside synchronized stop concurrent callers from parsing the
     * asset twice.
     */
    @Volatile private var translations: Map<String, String>? = null

    fun code(ctx: Context): String {
        val stored = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "")
        // Any stored value not found in options reads back as "", which means follow the system.
        return options.firstOrNull { it.second == stored }?.second ?: ""
    }

    fun set(
        ctx: Context,
        code: String,
    ) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply()
    }

    fun name(ctx: Context): String {
        val code = code(ctx)
        return options.firstOrNull { it.second == code }?.first ?: options.first().first
    }

    fun translate(ctx: Context, text: String, code: String): String {
        // An empty code means follow the system, so English applies only when the device locale's
        // language is en.
        val english = code == "en" || (code.isEmpty() && Locale.getDefault().language == "en")
        if (!english) return text
        // Strings missing from the map fall back to the original text.
        return translations.let { cached ->
            cached ?: synchronized(this) {
                translations ?: loadTranslations(ctx).also { translations = it }
            }
        }[text] ?: text
    }

    private fun loadTranslations(ctx: Context): Map<String, String> =
        ctx.assets.open("apple-ui-en.json").bufferedReader().use { reader ->
            val json = JSONObject(reader.readText())
            json.keys().asSequence().associateWith(json::getString)
        }
}
