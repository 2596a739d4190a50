/*
 * Click handler for a candidate: plays the key-tap haptic first, then commits that candidate
 * through the shared PinyinState.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import com.sellatro.app.core.Haptics

/**
 * 候选词点击处理：触发按键震动后上屏该候选词。
 */
internal class CommitCandidate(
    private val ctx: Context,
    private val state: PinyinState,
    private val cand: PyCandidate
) : () -> Unit {
    override fun invoke() {
        Haptics.keyTap(ctx)
        state.commit(cand)
    }
}
