package com.sellatro.app.store

import android.content.Context
import com.sellatro.app.ime.panel.PinyinEngine

object LocalLearningPref {
    val lock = Any()

    @Volatile var epoch: Long = 0
        private set

    fun enabled(ctx: Context): Boolean = ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE)
        .getBoolean("kb.localLearning", true)

    fun setEnabled(ctx: Context, enabled: Boolean) = synchronized(lock) {
        // Bumped on every call, even when the value is unchanged, so an epoch read before any
        // toggle no longer matches afterwards.
        epoch++
        // commit() is synchronous, so the new setting is on disk before the stores are cleared.
        ctx.getSharedPreferences("voiceflow_prefs", Context.MODE_PRIVATE).edit().putBoolean("kb.localLearning", enabled).commit()
        // Only disabling wipes the learned stores; enabling just saves the flag.
        if (!enabled) {
            VoiceIndexBuilder.forget(ctx)
            PastedTextStore.clear(ctx)
            KeyboardLearningStore.clear(ctx)
            KeyboardPairStore.clear(ctx)
            CodeMruStore.clear(ctx)
            CloudBigramStore.clear(ctx)
            RankModelStore.setPersonalRankingEnabled(ctx, false)
            PersonalRankTrainer.reset(ctx)

            // Drop the learned state held by the engine, then reinstall the personal words.
            PinyinEngine.forgetLocalLearning()
            PersonalRankTrainer.installPersonalWords(ctx)
        }
    }
}
