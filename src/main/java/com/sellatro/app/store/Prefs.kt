package com.sellatro.app.store

import android.content.Context
import android.content.SharedPreferences

// Shared preferences file for the app's settings.
private const val PREFS = "voiceflow_prefs"

/**
 * MODE_PRIVATE keeps the file app-only; the setting objects here share it.
 */
internal fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

/** The same shared file as [prefs], for the setting objects that call it on the context. */
@JvmName("contextPrefs")
internal fun Context.prefs(): SharedPreferences = prefs(this)
