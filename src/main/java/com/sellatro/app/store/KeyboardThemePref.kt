package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences
import com.sellatro.app.ime.KeyboardThemeOption

/**
 * Persisted keyboard-theme choice, migrated from the legacy skin key on first read.
 */
object KeyboardThemePref {
    private const val KEY = "kb.theme"
    private const val LEGACY_SKIN_KEY = "skin"

    fun get(ctx: Context): KeyboardThemeOption {
        val prefs = ctx.prefs()
        val saved = prefs.getString(KEY, null)
        // A stored key wins, so the migration below runs at most once per install.
        if (saved != null) return KeyboardThemeOption.of(saved)
        // Migrate from the legacy skin: dark skins map to INK, "system" to SYSTEM,
        // anything else (or no skin at all) to CHIMO.  The legacy key is dropped afterwards.
        val legacy = prefs.getString(LEGACY_SKIN_KEY, null)
        if (legacy != null) {
            val migrated = when (legacy) {
                "carbon", "dark", "navy", "leather", "obsidian" -> KeyboardThemeOption.INK
                "system" -> KeyboardThemeOption.SYSTEM
                else -> KeyboardThemeOption.CHIMO
            }
            set(ctx, migrated)
            // Runs after set(), so KEY is written before the old skin is dropped.
            prefs.edit().remove(LEGACY_SKIN_KEY).apply()
            return migrated
        }
        set(ctx, KeyboardThemeOption.CHIMO)
        prefs.edit().remove(LEGACY_SKIN_KEY).apply()
        return KeyboardThemeOption.CHIMO
    }

    fun set(ctx: Context, option: KeyboardThemeOption) {
        ctx.prefs().edit().putString(KEY, option.key).apply()
    }

    /** Register a listener that reports theme changes.
     *  Returns the listener so the caller can unregister it with [stopListening]. */
    fun listen(ctx: Context, onChanged: (KeyboardThemeOption) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        // Only KEY changes report, and the value is re-read through get() rather than taken from
        // the callback.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == KEY) onChanged(get(ctx))
        }
        ctx.prefs().registerOnSharedPreferenceChangeListener(l)
        // SharedPreferences holds listeners weakly, so the caller must keep this reference alive
        // until stopListening.
        return l
    }

    fun stopListening(ctx: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        ctx.prefs().unregisterOnSharedPreferenceChangeListener(listener)
    }
}
