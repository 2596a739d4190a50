/*
 * Renders the voice-index controls of the developer page: a switch that turns index building on or
 * off, a row showing the current index summary, and a row that rebuilds the index. Both actions do
 * their work on Dispatchers.IO and then write a fresh summary into the caller-owned voiceIndex
 * state, which the summary row reads.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.sellatro.app.store.PersonalRankTrainer
import com.sellatro.app.store.VoiceIndexBuilder
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.DeveloperPageRebuildSection(
    ctx: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    voiceIndexOn: MutableState<Boolean>,
    voiceIndex: MutableState<String>
) {
    // The callback is remembered per ctx and scope, so the switch gets the same lambda across
    // recompositions. The builder is toggled and the switch state flipped at once, while the
    // summary is recomputed on IO and assigned after withContext returns.
    SettingsRow("启用构建", trailing = { AppleSwitch(voiceIndexOn.value, remember<(Boolean) -> Unit>(ctx, scope) { { on -> VoiceIndexBuilder.setEnabled(ctx, on); voiceIndexOn.value = on; scope.launch { voiceIndex.value = kotlinx.coroutines.withContext(Dispatchers.IO) { voiceIndexSummary(ctx) } } } }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = DS.accent, checkedBorderColor = DS.accent)) })
    DSDivider(inset = DSSpace.lg)
    SettingsRow("索引现状", voiceIndex.value, trailing = {})
    DSDivider(inset = DSSpace.lg)
    // Drops the learned index, rebuilds it from the records and reinstalls the rank model off the main thread.
    val onRebuild: () -> Unit = remember(scope, ctx) { { scope.launch { voiceIndex.value = kotlinx.coroutines.withContext(Dispatchers.IO) { VoiceIndexBuilder.forget(ctx); VoiceIndexBuilder.build(ctx); PersonalRankTrainer.installNow(ctx); voiceIndexSummary(ctx) } } } }
    // The whole row is the tap target, and each tap launches a new rebuild in scope. The summary
    // row changes only when the job's last step returns its result.
    SettingsRow("立即重建", "清掉已学的语音词与搭配，从头消费一遍记录", onClick = onRebuild, trailing = {})
}
