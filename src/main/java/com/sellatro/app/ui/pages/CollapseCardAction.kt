/*
 * Deletes the given card on the server with the token, on the IO dispatcher, and then returns a
 * fixed user-facing message.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.CardSummary
import com.sellatro.app.store.CardsClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CollapseCardAction(
    private val candidate: CardSummary,
    private val token: String,
) {
    suspend operator fun invoke(): String {
        withContext(Dispatchers.IO) { CardsClient.delete(candidate.id, token) }
        return "卡片已从列表收起，会员不受影响"
    }
}
