/*
 * When a Compose effect is disposed, unregisters the stored change listener from its
 * SharedPreferences; the listener passed in must be the same instance that was registered.
 */
package com.sellatro.app.ime.panel

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult

internal class PrefsListenerDisposable(
    private val prefs: SharedPreferences,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
