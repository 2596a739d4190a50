/*
 * Rolls models back through ModelVersions, then calls PersonalRankTrainer.installNow only after
 * the rollback call returns.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.ModelVersions
import com.sellatro.app.store.PersonalRankTrainer

/** 回滚到上一版模型，并立即重新装载排序 trainer。 */
internal suspend fun rollbackModels(ctx: Context) {
    ModelVersions.rollback(ctx)
    PersonalRankTrainer.installNow(ctx)
}
