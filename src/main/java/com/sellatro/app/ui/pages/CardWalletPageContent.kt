/*
 * Draws a scrollable wallet screen with the membership tier, a field for entering a use code, the
 * card list and a feedback line. All screen data (loading, cards, busy, messages and pending
 * choices) comes in as MutableState owned by the caller, so this composable keeps only its scroll
 * position. Redeeming a code and surrendering a card are handed to runCardAction as suspend
 * blocks. Each block makes its client call on Dispatchers.IO and then refreshes the entitlement.
 * The other two card callbacks only store the chosen card in pendingRemove or pendingSurrender and
 * leave the next step to the caller.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.CardSummary
import com.sellatro.app.store.CardsClient
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 用户卡片页内容：会员状态概览 / 使用码 / 卡片列表 + 操作反馈。
//
// 布局：
//   Column（可滚动）
//     ├─ SettingsSection { 会员状态 }
//     ├─ SettingsSection(header="填写使用码", footer=...) { 使用码输入 }
//     ├─ "我的卡片" 标题
//     ├─ 加载中 / 空状态 / MembershipCard × N
//     └─ 操作反馈文案
@Composable
internal fun CardWalletPageContent(
    context: Context, tier: String, scope: CoroutineScope, redeemCode: MutableState<String>,
    busy: MutableState<Boolean>, token: String, opMessage: MutableState<String?>,
    opIsError: MutableState<Boolean>, loading: MutableState<Boolean>, cards: MutableState<List<CardSummary>>,
    pendingRemove: MutableState<CardSummary?>, pendingSurrender: MutableState<CardSummary?>,
    runCardAction: (suspend () -> Unit) -> Unit,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(top = DSSpace.md, bottom = DSSpace.section),
        verticalArrangement = Arrangement.spacedBy(DSSpace.lg),
    ) {
        // 概览：订阅状态
        SettingsSection {
            AppleLabel(tier, Modifier, DS.secondaryLabel, DSFont.caption)
        }
        // 使用码兑换入口
        SettingsSection("填写使用码", "朋友赠送或优惠活动获得的使用码，填入即可给账号续期。") {
            BasicTextField(
                value = redeemCode.value,
                onValueChange = { redeemCode.value = it },
                modifier = Modifier.padding(horizontal = DSSpace.page),
                singleLine = true,
            )
            AppleLabel(
                "兑换",
                Modifier.clickable(enabled = !busy.value && redeemCode.value.isNotBlank()) {
                    // The code is trimmed and captured at tap time, so typing after the tap cannot
                    // change what is sent. The button is disabled while busy or while the field is
                    // blank; for example, "   " is blank, so the button cannot be tapped.
                    val code = redeemCode.value.trim()
                    runCardAction {
                        withContext(Dispatchers.IO) { CardsClient.redeem(code, token) }
                        // The field is cleared only after redeem returns without throwing. If
                        // redeem throws, the rest of the block is skipped and the entered code
                        // stays in the field.
                        redeemCode.value = ""
                        // refreshEntitlement wraps any failure in a Result, and that Result is
                        // ignored here, so a failed refresh does not fail the redeem.
                        withContext(Dispatchers.IO) { refreshEntitlement(context, token) }
                    }
                },
                DS.accent,
                DSFont.caption,
            )
        }
        // 卡片列表标题
        AppleLabel(
            "我的卡片",
            Modifier.padding(horizontal = DSSpace.page + DSSpace.lg),
            DS.secondaryLabel,
            DSFont.caption,
        )
        // Branch order matters: loading is checked before the empty check, so an empty list that
        // is still loading shows the loading text, not the empty message.
        when {
            loading.value -> DSCard {
                AppleLabel("加载中…", Modifier, DS.secondaryLabel, DSFont.caption)
            }
            cards.value.isEmpty() -> DSCard(Modifier, 28.dp) {
                AppleLabel("还没有卡片", Modifier, DS.secondaryLabel, DSFont.caption)
            }
            else -> for (card in cards.value) {
                // busy is read once per card during composition, so each card is drawn with the
                // same in-flight flag.
                val inFlightSnapshot = busy.value
                // 回调按卡片记忆
                val onTapStable: () -> Unit = remember(scope, card, context, token, runCardAction) {
                    {
                        // The surrender lambda is remembered per card and is rebuilt when scope,
                        // context, token or runCardAction change. The day count returned by
                        // surrenderCard is dropped here.
                        runCardAction {
                            withContext(Dispatchers.IO) { surrenderCard(card, token) }
                            withContext(Dispatchers.IO) { refreshEntitlement(context, token) }
                        }
                    }
                }
                // No network call happens here. The callback only stores the card so the caller
                // can act on it later.
                val onRemoveStable: () -> Unit = remember(card) { { pendingRemove.value = card } }
                val onDeleteLastStable: () -> Unit = remember(card) { { pendingSurrender.value = card } }
                MembershipCard(card, inFlightSnapshot, onTapStable, onRemoveStable, onDeleteLastStable)
            }
        }
        // 操作反馈文案（出错时用强调色）
        if (opMessage.value != null) {
            // The non-null assertion relies on the null check just above, which is made in the
            // same composition.
            AppleLabel(
                opMessage.value!!,
                Modifier.padding(horizontal = DSSpace.section),
                if (opIsError.value) DS.accent else DS.secondaryLabel,
                DSFont.caption,
            )
        }
    }
}
