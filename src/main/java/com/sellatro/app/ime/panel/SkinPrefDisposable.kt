/*
 * When a Compose effect is disposed, passes its context and stored change listener to
 * SkinPref.stopListening.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.sellatro.app.ime.SkinPref

internal class SkinPrefDisposable(
    private val ctx: Context,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        SkinPref.stopListening(ctx, listener)
    }
}
