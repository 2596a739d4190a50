/*
 * Runs an AI refine pass over a stored dictation record for the chosen task. Any exception thrown
 * while building or running the rewrite is wrapped in the returned Result instead of being thrown
 * to the caller.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.voice.AiRewriter
import com.sellatro.app.voice.RewriteContext

/** 按所选任务对记录的产出文本（为空时用识别原文）再加工。 */
internal suspend fun refineRecordResult(
    token: String,
    record: DictationRecord,
    task: String,
    ctx: Context,
): Result<String> = runCatching {
    // Only the "translate" task gets a target language from preferences. Every other task passes
    // an empty string.
    AiRewriter(token, com.sellatro.app.BuildConfig.VERSION_NAME).refine(
        rawText = record.outputText.ifEmpty { record.recognizedText },
        task = task,
        style = PolishStylePref.get(ctx).key,
        ctx = RewriteContext(
            targetLang = if (task == "translate") TranslatePref.target(ctx) else "",
        ),
    )
}
