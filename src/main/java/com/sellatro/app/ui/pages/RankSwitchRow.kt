/*
 * Switch row for personal ranking. A toggle first saves the setting, then updates rankOn, then
 * reinstalls the trainer synchronously. It then launches a coroutine in the given scope that reads
 * the trained step count and the evidence sizes on IO and writes both back into caller-owned
 * state.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.store.RankModelStore
import com.sellatro.app.ui.theme.DS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 个人候选排序开关。
 *   切换时保存设置、重新装载模型，并刷新训练步数与证据。
 */
@Composable
internal fun RankSwitchRow(
    ctx: Context,
    scope: CoroutineScope,
    rankOn: MutableState<Boolean>,
    rankSteps: MutableIntState,
    evidence: MutableState<Map<String, Int>>,
) {
    AppleSwitch(
        checked = rankOn.value,
        onCheckedChange = {
            RankModelStore.setPersonalRankingEnabled(ctx, it)
            rankOn.value = it
            // 切换后立即重新装载模型。
            PersonalRankTrainer.install(ctx)
            // 开关切换后立即刷新训练步数 + 证据，放在 IO 线程，避免阻塞主线程。
            scope.launch {
                // The step count is published before evidence is built, so it can update on screen
                // first.
                val n = withContext(Dispatchers.IO) { RankModelStore.trainedSteps(ctx) }
                rankSteps.intValue = n
                val ev = withContext(Dispatchers.IO) {
                    // Here it is the captured new checked value; when switched off, evidence is
                    // cleared to an empty map instead of being rebuilt.
                    if (it) PersonalRankTrainer.buildEvidence(ctx).sizes() else emptyMap()
                }
                evidence.value = ev
            }
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = DS.accent,
            checkedBorderColor = DS.accent,
        ),
    )
}
