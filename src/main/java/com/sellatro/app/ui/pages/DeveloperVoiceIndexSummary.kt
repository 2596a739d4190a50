/*
 * Forwards the context to voiceIndexSummary and returns its string unchanged.
 */
package com.sellatro.app.ui.pages

import android.content.Context

suspend fun loadVoiceIndexSummary(ctx: Context): String = voiceIndexSummary(ctx)
