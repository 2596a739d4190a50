package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.CardSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SurrenderButton(
    private val scope: CoroutineScope,
    private val card: CardSummary,
    private val ctx: Context,
    private val surrenderCandidate: MutableState<CardSummary?>,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val messageIsError: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val cards: MutableState<List<CardSummary>>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(scope, card, ctx) {
                {
                    // Clearing the candidate first dismisses the confirmation before the slow work
                    // starts, so a second tap cannot act on the same card.
                    surrenderCandidate.value = null
                    runCardAction(scope, busy, message, messageIsError, token, loading, cards) {
                        // Days are read before the surrender is reported, so the message shows
                        // what was given up rather than what remains afterwards.
                        val days = withContext(Dispatchers.IO) { daysRemaining(card, token) }
                        withContext(Dispatchers.IO) { reportSurrender(ctx, token) }
                        "已放弃 $days 天会员"
                    }
                }
            },
        ) {
            surrenderLabel()
        }
    }
}
