/*
 * Returns the rank model's trained step count exactly as RankModelStore reports it.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.RankModelStore

suspend fun rankModelTrainedSteps(ctx: Context): Int = RankModelStore.trainedSteps(ctx)
