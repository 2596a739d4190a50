package com.sellatro.app.store

import android.content.Context

/**
 * Experimental feature flags. Each is a per-device SharedPrefs bool, independent of the others.
 */
internal object Experiments {
    /** Strip modal particles. Default ON. */
    fun stripModalParticles(ctx: Context) = prefs(ctx).getBoolean("exp.stripModal", true)
    /**
     * Setters use apply(), so readers see the new value at once and the disk write happens later.
     */
    fun setStripModalParticles(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.stripModal", v).apply()

    /** Background context capture. Default OFF. */
    fun backgroundContext(ctx: Context) = prefs(ctx).getBoolean("exp.bgContext", false)
    /**
     * Each setter must use the same key as its getter, or the getter keeps returning its default.
     */
    fun setBackgroundContext(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.bgContext", v).apply()

    /** Microphone denoising. Default OFF. */
    fun micDenoise(ctx: Context) = prefs(ctx).getBoolean("exp.micDenoise", false)
    /**
     * Every flag is stored independently, and turning one off never resets another.
     */
    fun setMicDenoise(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.micDenoise", v).apply()

    /** Underline text while it is still composing. Default ON. */
    fun composingUnderline(ctx: Context) = prefs(ctx).getBoolean("exp.composingUnderline", true)
    fun setComposingUnderline(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.composingUnderline", v).apply()

    /** Show a live transcript preview while voice dictation records. Default ON. */
    fun voiceLivePreview(ctx: Context) = prefs(ctx).getBoolean("exp.voiceLivePreview", true)
    fun setVoiceLivePreview(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.voiceLivePreview", v).apply()

    /** Keep recorded voice. Default OFF. */
    fun saveVoice(ctx: Context) = prefs(ctx).getBoolean("exp.saveVoice", false)
    fun setSaveVoice(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.saveVoice", v).apply()

    /** Opus voice uplink. Default ON. */
    fun opusUplink(ctx: Context) = prefs(ctx).getBoolean("exp.opusUplink", true)
    /**
     * The getter default is what a fresh install gets until the user toggles the flag.
     */
    fun setOpusUplink(ctx: Context, v: Boolean) = prefs(ctx).edit().putBoolean("exp.opusUplink", v).apply()
}
