package com.sellatro.app.ui.pages

import com.sellatro.app.store.CardSummary
import com.sellatro.app.store.CardsClient

/// 归还卡片，返回服务端给出的天数。
internal suspend fun surrenderCard(card: CardSummary, token: String): Int =
    CardsClient.surrender(card.id, token)
