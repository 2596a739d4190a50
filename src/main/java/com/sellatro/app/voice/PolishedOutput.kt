/*
 * Refines cleaned text through AiRewriter using the task, the stored polish style and the host
 * context, and returns the refined text. Streamed deltas are applied for the current session and
 * the provider name is recorded while the call runs. Any thrown exception falls back to the
 * cleaned input.
 */
package com.sellatro.app.voice

import android.util.Log
import com.sellatro.app.BuildConfig
import com.sellatro.app.store.PolishStylePref
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

internal fun VoiceController.polishedOutput(
    token: String,
    cleaned: String,
    hostCtx: RewriteContext,
    sid: Int,
    polishProvider: Ref.ObjectRef<String>,
): String {
    return runCatching {
            AiRewriter(
                token,
                BuildConfig.VERSION_NAME,
            ).refine(
                cleaned,
                task = task,
                style = PolishStylePref.get(appCtx).key,
                ctx = hostCtx,
                onDelta = { d -> if (sid == sessionId) scope.launch { applyPartialRewrite(sid, d) } },
                onProvider = { polishProvider.element = it },
            )
        }.onFailure { e ->
            Log.w("VoiceController", "润色失败，回退原文: ${e.message}")
            // An empty provider marks that the fallback text was used.
            polishProvider.element = ""
            // The error is posted only if the session is still current.
            if (sid == sessionId) scope.launch { onError("POLISH_FAILED", "") }
        }.getOrElse { cleaned }
}
