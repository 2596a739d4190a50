/*
 * Reads the participation budget from ParticipationPref and reduces it to its summary text.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import com.sellatro.app.store.ParticipationPref

suspend fun participationBudgetSummary(ctx: Context): String = ParticipationPref.budget(ctx).summary()
