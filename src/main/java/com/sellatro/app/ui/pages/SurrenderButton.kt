/*
 * Renders a danger-colored button that gives up a card's remaining days through a shared action
 * runner. A click clears the candidate and then hands the work to runCardAction. That runner
 * blocks overlapping actions with the busy flag and runs the action in the given scope. It shows
 * the returned text, or an error message, and after a success it reloads the card list while
 * loading is true.
 */
package com.sellatro.app.ui.pages

import androidx.compose.material3.Text
import kotlinx.coroutines.launch
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.store.CardsClient
import com.sellatro.app.store.Entitlement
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
                    // The candidate is cleared before the runner is called, so it stays cleared
                    // even when a running action makes the runner drop this click.
                    surrenderCandidate.value = null
                    runCardAction(scope, busy, message, messageIsError, token, loading, cards) {
                        // The server answers with the days given up; the entitlement is refreshed
                        // afterwards, and a failed refresh is ignored.
                        val days = withContext(Dispatchers.IO) { surrenderCard(card, token) }
                        withContext(Dispatchers.IO) { runCatching { Entitlement.refresh(ctx, token) } }
                        "已放弃 $days 天会员"
                    }
                }
            },
        ) {
            Text("放弃剩余天数", color = DS.danger)
        }
    }
}

/** 卡片动作：同时只跑一个；成功后显示结果并重新拉取卡列表，失败显示原因。 */
internal fun runCardAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String?>,
    isErr: MutableState<Boolean>, token: String, loading: MutableState<Boolean>,
    cards: MutableState<List<CardSummary>>, action: suspend () -> String,
) {
    // Extra calls while an action runs are dropped silently; busy is set synchronously before
    // launch, so a double tap cannot start two actions.
    if (busy.value) return
    busy.value = true
    scope.launch {
        val result = runCatching { action() }
        // busy is cleared before the list reload, so another action may start while loading is
        // still true.
        busy.value = false
        result.onSuccess { message.value = it; isErr.value = false }
            .onFailure { message.value = it.userMessage(); isErr.value = true }
        if (result.isSuccess) {
            loading.value = true
            // A failed reload is swallowed, which keeps the old list and the success message.
            runCatching { withContext(Dispatchers.IO) { CardsClient.list(token) } }.onSuccess { cards.value = it }
            loading.value = false
        }
    }
}
