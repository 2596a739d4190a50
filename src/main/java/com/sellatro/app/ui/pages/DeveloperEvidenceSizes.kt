/*
 * Builds PersonalRankTrainer evidence in full only to report its per-key sizes.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.PersonalRankTrainer

suspend fun evidenceSizes(ctx: Context): Map<String, Int> = PersonalRankTrainer.buildEvidence(ctx).sizes()
