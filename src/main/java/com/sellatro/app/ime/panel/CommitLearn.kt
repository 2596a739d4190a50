/*
 * Records what one candidate commit teaches the local stores, in this order: keyboard learning for
 * the chosen text, the first string of the composed pair, a saved code MRU list, a pair with the
 * previous text, then the personal-rank shadow observation and training samples.
 */
package com.sellatro.app.ime.panel

import com.sellatro.app.store.CodeMruRow
import com.sellatro.app.store.CodeMruStore
import com.sellatro.app.store.KeyboardLearningStore
import com.sellatro.app.store.KeyboardPairStore
import com.sellatro.app.store.PersonalRankTrainer

/**
 * 一次选词提交后的本地学习：键盘学习、组合词、编码 MRU、相邻配对、
 * 个人排序的影子观察与训练样本。
 */
internal suspend fun commitLearn(
    state: PinyinState,
    cand: PyCandidate,
    t9Code: String,
    t9Form: String,
    composedOk: Boolean,
    composed: Pair<String, String>?,
    codeMru: List<CodeMruRow>?,
    prev: String,
    shadow: PersonalRankTrainer.ShadowObservation?,
    samples: List<PinyinEngine.PreferenceSample>,
) {
    KeyboardLearningStore.record(state.ctx, cand.text, t9Code, t9Form)
    // composed must be non-null whenever composedOk is true, or the !! throws.
    if (composedOk) KeyboardLearningStore.record(state.ctx, composed!!.first)
    codeMru?.let { CodeMruStore.save(state.ctx, it) }
    if (prev.isNotEmpty()) KeyboardPairStore.record(state.ctx, prev, cand.text)
    PersonalRankTrainer.recordShadow(state.ctx, shadow)
    PersonalRankTrainer.train(state.ctx, samples)
}
