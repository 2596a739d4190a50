/*
 * Asks VoiceClipStore for its clip count and its total bytes in two separate calls, and pairs them
 * with the count first.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.voice.VoiceClipStore

suspend fun voiceClipTotals(ctx: Context): Pair<Int, Long> {
    val count = VoiceClipStore.count(ctx)
    val bytes = VoiceClipStore.totalBytes(ctx)
    return count to bytes
}
