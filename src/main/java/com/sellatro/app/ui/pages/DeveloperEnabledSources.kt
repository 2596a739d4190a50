/*
 * Passes through the set of enabled learning sources as read from RankModelStore.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.store.RankModelStore

suspend fun enabledLearningSources(ctx: Context): Set<LearningSource> = RankModelStore.enabledSources(ctx)
