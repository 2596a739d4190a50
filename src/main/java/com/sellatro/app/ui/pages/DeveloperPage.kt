/*
 * Builds the developer options screen in Compose. It shows build details, gateway endpoints,
 * pinyin learning, candidate ranking, the speak-to-write pipeline, the voice context index, the
 * account, connectivity and local data. DeveloperPage creates remembered state holders and fills
 * most of them once in a LaunchedEffect, which runs the loaders one after another on
 * Dispatchers.IO. It passes the same holders down to the section helpers, so their switches and
 * taps update both the on-screen values and the backing stores. Each private section helper here
 * is a ColumnScope extension that lays out SettingsRow entries separated by DSDivider.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.store.ApiException
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.AccountInfo
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.BuildConfig
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.ColumnScope
import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.learn.LearningSource
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.KeyboardPairStore
import com.sellatro.app.store.ParticipationPref
import com.sellatro.app.store.RankModelStore
import com.sellatro.app.store.VoiceIndexBuilder
import com.sellatro.app.store.VoiceTermStore
import com.sellatro.app.ui.theme.DSSpace
import com.sellatro.app.voice.EndpointManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开发者选项。
 *
 * 构建 / 网关端点 / 拼音学习 / 候选排序 / 说写链路 / 语音上下文索引 / 账号 / 连通性 / 本地数据。
 * 开启方式：版本号连点 10 次。
 */
@Composable
fun DeveloperPage(
    onBack: () -> Unit,
    onOpenPolishRecords: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = remember { AccountStore.get(ctx) }
    // Shows "未检测" until the connectivity row is tapped; only connectivityContent writes to it.
    val probe = remember { mutableStateOf("未检测") }
    // The order is (speak-to-write records, dictionary, quick phrases), and localDataContent reads
    // it in that order. It stays (0, 0, 0) until loadStoreCounts returns.
    val counts = remember { mutableStateOf(Triple(0, 0, 0)) }
    val writeProbe = remember { mutableStateOf("未检测") }
    val learningBytes = remember { mutableStateOf(0L) }
    val learned = remember { mutableIntStateOf(0) }
    val clips = remember { mutableStateOf(Pair(0, 0L)) }
    // Read once and kept as a plain Boolean rather than state, so nothing on this page can change
    // it afterwards.
    val saveVoiceOn = remember { Experiments.saveVoice(ctx) }
    // Captured when the page is first composed and not polled again, so a switch between endpoints
    // while the page is open does not show here.
    val onBackup = remember { mutableStateOf(EndpointManager.onBackup()) }

    // Checked before onBackup both in the footer and in the current-endpoint row, so the drill
    // text wins when both are true.
    val forceBackup = remember { mutableStateOf(EndpointManager.isDebugForceBackup()) }

    // 候选排序个人学习（实验）
    val rankOn = remember { mutableStateOf(RankModelStore.isPersonalRankingEnabled(ctx)) }
    // Shows 0 until rankModelTrainedSteps finishes in the LaunchedEffect below.
    val rankSteps = remember { mutableIntStateOf(0) }
    // While this map is empty, candidateRankingContent hides the evidence row.
    val evidence = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }

    val participate = remember { mutableStateOf(ParticipationPref.isEnabled(ctx)) }

    // 影子模式：看模型选的对不对
    val shadowOn = remember { mutableStateOf(RankModelStore.isShadowMode(ctx)) }
    val shadowCollect = remember { mutableStateOf(RankModelStore.isShadowCollect(ctx)) }
    // An empty string hides the shadow evaluation row.
    val shadow = remember { mutableStateOf("") }

    // An empty string is displayed as "—".
    val modelVersions = remember { mutableStateOf("") }

    // An empty string is passed on as a null subtitle for the participation row.
    val budget = remember { mutableStateOf("") }

    // Starts as LearningSource.ALL, so every source switch shows as on until
    // enabledLearningSources replaces the set.
    val learningSources = remember { mutableStateOf(LearningSource.ALL) }

    // 语音上下文索引（试验）——关掉只停止构建，不清数据。
    val voiceIndexOn = remember { mutableStateOf(VoiceIndexBuilder.isEnabled(ctx)) }
    val voiceIndex = remember { mutableStateOf("") }

    // Read once; it decides whether the participation row appears at all.
    val invited = remember { ParticipationPref.isInvited(ctx) }

    // Keyed on Unit, so it runs once each time the page enters composition and is cancelled when
    // the page leaves. Each withContext suspends until its loader finishes, so the states fill in
    // this order and a slow loader delays all later ones.
    LaunchedEffect(Unit) {
        counts.value = withContext(Dispatchers.IO) { loadStoreCounts(ctx) }
        learned.intValue = withContext(Dispatchers.IO) { keyboardLearningCount(ctx) }
        // The first element is the pass/fail result; the second is stored as learningBytes.
        val writeProbeResult = withContext(Dispatchers.IO) { prefsWriteProbe(ctx) }
        writeProbe.value = if (writeProbeResult.first) "通过" else "失败"
        learningBytes.value = writeProbeResult.second
        rankSteps.intValue = withContext(Dispatchers.IO) { rankModelTrainedSteps(ctx) }
        shadow.value = withContext(Dispatchers.IO) { shadowStatsSummary(ctx) }
        modelVersions.value = withContext(Dispatchers.IO) { modelVersionsDescription(ctx) }
        budget.value = withContext(Dispatchers.IO) { participationBudgetSummary(ctx) }
        learningSources.value = withContext(Dispatchers.IO) { enabledLearningSources(ctx) }
        // 只有开启实验才去抽证据索引
        if (rankOn.value) {
            evidence.value = withContext(Dispatchers.IO) { evidenceSizes(ctx) }
        }
        clips.value = withContext(Dispatchers.IO) { voiceClipTotals(ctx) }
        voiceIndex.value = withContext(Dispatchers.IO) { voiceIndexSummary(ctx) }
    }

    PageScaffold(title = "开发者选项", onBack = onBack) {
        // Makes the column scrollable because the sections are taller than the screen; the bottom
        // padding keeps the last row clear of the edge.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = DSSpace.section)) {
            SettingsSection(title = "构建") {
                buildInfoContent()
            }

            // When both flags are false, the footer describes the automatic failover thresholds.
            SettingsSection(title = "网关端点", footer = if (forceBackup.value)
                "演练中：本次运行的所有请求都强制走备份线路，不放主端点探测。关掉即恢复正常路由。"
            else if (onBackup.value)
                "当前走的是备份端点。每分钟会放一次请求探主端点，探通了自动切回；也可以点上面立即复位。"
            else
                "正常状态。主端点连续 2 次握手失败、或 3 次「握手通但流不起来」、或 3 次「慢但没死」，都会自动切到备份端点。") {
                gatewayProbeContent(onBackup, forceBackup)
            }

            SettingsSection(title = "拼音学习",
                footer = "「写入自检」使用独立探针键写入、读回并删除，不修改词频。失败表示本机学习持久化异常；正常应显示「通过」，且「学过的词」随使用增长。") {
                DeveloperSettingsSection(writeProbe, ctx, learningBytes, learned)
            }

            SettingsSection(
                title = "候选排序个人学习（试验）",
                footer = "「配额与隐私预算」是参与共同改进的额度：每天最多一轮、首期最多 8 轮，ε/δ 只增不减、不自动重置；额度用完就停止贡献。\n" +
                    "开启后，选了非首选的候选会更新本机的排序参数，参数一个字节都不出本机。关着时排序与没有这个功能时完全一致。\n" +
                    "「训练步数」应随「选非首选候选」持续增长；「证据索引」是词典、常用语、语音原文、粘贴过的文字里切出的真实词条数，negative 是明确纠正（上屏后删掉再换词）的计数。\n" +
                    "「学习来源」可以单独关掉某一类——关掉后它的痕迹不再进索引，但已学到的参数会一起清零（没法只减掉某个来源的影响，只能重新学）。\n" +
                    "「影子模式」开着时模型只算不改排序，攒够样本（200 条）再看数字决定要不要真开；平均名次为负、前三命中率涨了，才说明模型排得更准。\n" +
                    "密码框里一律不学，也不重排。",
            ) {
                // Receives the same holders the loader fills, so its switches and rollback actions
                // update the values shown in this section.
                candidateRankingContent(
                    scope = scope, ctx = ctx, invited = invited,
                    rankOn = rankOn, rankSteps = rankSteps, evidence = evidence,
                    modelVersions = modelVersions,
                    shadowCollect = shadowCollect, shadow = shadow, shadowOn = shadowOn,
                    budget = budget, participate = participate,
                    learningSources = learningSources,
                )
            }

            SettingsSection(title = "说写链路",
                footer = "每句说写的识别原文与润色结果对照。最多保留 1000 条，超出丢最旧的。") {
                DeveloperPageRecordsSection(onOpenPolishRecords, saveVoiceOn, counts, clips)
            }

            SettingsSection(title = "语音上下文索引（试验）",
                footer = "从说写记录里切出你自己的词和搭配，让「明天和」后面更容易出现你常说的那个人名。\n" +
                    "「已消费」是游标记着的记录条数，与「润色记录」的总数对比就是覆盖率；差额是翻译、助理回答这些不该学的内容。\n" +
                    "语音是弱证据：同一个词要在不同记录里重复三次才算数（通讯录里的人名一次就算），加分有上限，绝不会把键盘上确认过的搭配挤掉。\n" +
                    "这些数据不上云、不进备份导出。关掉「说过的话」来源会连已学到的一起清；关这个开关只停止构建、不清数据。") {
                DeveloperPageRebuildSection(ctx, scope, voiceIndexOn, voiceIndex)
            }

            SettingsSection(title = "账号") {
                accountContent(account, ctx)
            }

            SettingsSection(title = "连通性",
                footer = "拉一次 /v1/entitlement，用来区分「网络不通」和「服务端拒绝」。") {
                connectivityContent(scope, ctx, probe)
            }

            SettingsSection(title = "本地数据") {
                localDataContent(counts, ctx)
            }

            NestedDiagnosticsSection()

            SettingsSection(
                footer = "关掉后要再连点 10 次版本号才能回到这里。",
            ) {
                closeContent(ctx, onBack)
            }
        }
    }
}

/**
 * Makes three blocking store reads in turn and formats them on one line. In this file it runs only
 * inside Dispatchers.IO.
 */
internal fun voiceIndexSummary(ctx: Context): String {
    val consumed = VoiceIndexBuilder.cursorSize(ctx)
    val terms = VoiceTermStore.count(ctx)
    val pairs = KeyboardPairStore.voiceRowCount(ctx)
    return "已消费 $consumed 条记录 · 词 $terms 个 · 搭配 $pairs 条"
}

@Composable
private fun ColumnScope.buildInfoContent() {
    // Shows the version name followed by the version code in parentheses, for example "2.1 (57)".
    SettingsRow("版本", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
    DSDivider(DSSpace.lg)
    SettingsRow("构建", "${BuildConfig.BUILD_TYPE} · ${BuildConfig.FLAVOR}")
}

/** 网关端点：当前走主端点还是备份端点。 */
@Composable
private fun ColumnScope.gatewayProbeContent(onBackup: MutableState<Boolean>, forceBackup: MutableState<Boolean>) {
    // The branches are checked in order, so a forced backup drill shows "备份（演练）" even when
    // onBackup is also true.
    SettingsRow("当前端点", when {
        forceBackup.value -> "备份（演练）"
        onBackup.value -> "备份"
        else -> "主端点"
    })
    DSDivider(DSSpace.lg)
    SettingsRow("主端点", EndpointManager.primaryBase())
    DSDivider(DSSpace.lg)
    SettingsRow("备份端点", EndpointManager.backupBase())
}

/** 候选排序个人学习：开关、训练步数与重置、证据、学习来源、影子模式、模型版本、共同改进。 */
@Composable
private fun ColumnScope.candidateRankingContent(
    scope: CoroutineScope, ctx: Context, invited: Boolean,
    rankOn: MutableState<Boolean>, rankSteps: MutableIntState, evidence: MutableState<Map<String, Int>>,
    modelVersions: MutableState<String>,
    shadowCollect: MutableState<Boolean>, shadow: MutableState<String>, shadowOn: MutableState<Boolean>,
    budget: MutableState<String>, participate: MutableState<Boolean>,
    learningSources: MutableState<Set<LearningSource>>,
) {
    SettingsRow("个人候选排序", trailing = { RankSwitchRow(ctx, scope, rankOn, rankSteps, evidence) })
    DSDivider(DSSpace.lg)
    // Tapping the row launches a ShadowRefresh with the step counter and the shadow summary, so
    // both values can be reloaded.
    SettingsRow("训练步数 ${rankSteps.intValue}", onClick = {
        scope.launch { ShadowRefresh(ctx, rankSteps, shadow).refresh() }
    }, trailing = { RankResetLabel(rankSteps) })
    // Shows each evidence key with its count joined by " · ", for example "dict 120 · negative 3".
    if (evidence.value.isNotEmpty()) {
        DSDivider(DSSpace.lg)
        SettingsRow("证据索引", evidence.value.entries.joinToString(" · ") { "${it.key} ${it.value}" })
    }
    // Adds one switch row for every LearningSource entry. Each switch gets the ranking holders as
    // well, because turning off a source affects the trained steps, the ranking state and the
    // evidence.
    LearningSource.entries.forEach { source ->
        DSDivider(DSSpace.lg)
        SettingsRow("学习来源：${source.label}", trailing = {
            LearningSourceSwitch(source, scope, ctx, learningSources, rankSteps, rankOn, evidence).Content()
        })
    }
    DSDivider(DSSpace.lg)
    // Sets the local state before persisting it through RankModelStore, so the switch flips as
    // soon as it is tapped.
    SettingsRow("影子模式", "只算不改排序", trailing = {
        AppleSwitch(checked = shadowOn.value, onCheckedChange = { shadowOn.value = it; RankModelStore.setShadowMode(ctx, it) }, colors = accentSwitch())
    })
    DSDivider(DSSpace.lg)
    SettingsRow("影子样本收集", trailing = {
        AppleSwitch(checked = shadowCollect.value, onCheckedChange = { shadowCollect.value = it; RankModelStore.setShadowCollect(ctx, it) }, colors = accentSwitch())
    })
    if (shadow.value.isNotEmpty()) {
        DSDivider(DSSpace.lg)
        SettingsRow("影子评估", shadow.value)
    }
    DSDivider(DSSpace.lg)
    // The rollback runs on IO first, and the label is re-read with describeModels only after the
    // rollback has returned.
    SettingsRow("模型版本", modelVersions.value.ifEmpty { "—" }, onClick = {
        scope.launch {
            withContext(Dispatchers.IO) { rollbackModels(ctx) }
            modelVersions.value = withContext(Dispatchers.IO) { describeModels(ctx) }
        }
    }, trailing = { AppleLabel("回滚", color = DS.accent, fontSize = DSFont.caption) })
    if (invited) {
        DSDivider(DSSpace.lg)
        // ifEmpty turns an empty budget string into null rather than showing a blank subtitle.
        SettingsRow("参与共同改进", budget.value.ifEmpty { null }, trailing = {
            AppleSwitch(checked = participate.value, onCheckedChange = { participate.value = it; ParticipationPref.setEnabled(ctx, it) }, colors = accentSwitch())
        })
    }
}

@Composable
private fun ColumnScope.accountContent(account: AccountInfo, ctx: Context) {
    // An empty email, user ID or device code is shown as "—".
    SettingsRow("邮箱", account.email.ifEmpty { "—" })
    DSDivider(DSSpace.lg)
    SettingsRow("用户 ID", account.userId.ifEmpty { "—" })
    DSDivider(DSSpace.lg)
    SettingsRow("设备码", DeviceFingerprint.code().ifEmpty { "—" })
}

/** 连通性：拉一次 /v1/entitlement，区分网络不通与服务端拒绝。 */
@Composable
private fun ColumnScope.connectivityContent(scope: CoroutineScope, ctx: Context, probe: MutableState<String>) {
    // Sets the text to "检测中…" synchronously before launching, so the row changes on the tap
    // itself.
    SettingsRow("检测权益接口", probe.value, onClick = {
        probe.value = "检测中…"
        scope.launch {
            // The token is read before switching dispatchers and then passed to the IO call.
            val token = AccountStore.token(ctx)
            probe.value = withContext(Dispatchers.IO) {
                // Success maps to "正常". An ApiException shows its code as a server refusal. Any
                // other throwable is reported as a network failure with its simple class name, for
                // example "网络不通：SocketTimeoutException".
                runCatching { AuthClient.get("/v1/entitlement", token) }.fold(
                    { "正常" },
                    { e -> if (e is ApiException) "服务端拒绝：${e.code}" else "网络不通：${e.javaClass.simpleName}" },
                )
            }
        }
    })
}

/** 本地数据：说写记录、词典与常用语条数。 */
@Composable
private fun ColumnScope.localDataContent(counts: MutableState<Triple<Int, Int, Int>>, ctx: Context) {
    // Reads the Triple in order: first element is records, second is dictionary entries, third is
    // quick phrases.
    SettingsRow("说写记录", "${counts.value.first} 条")
    DSDivider(DSSpace.lg)
    SettingsRow("词典", "${counts.value.second} 条")
    DSDivider(DSSpace.lg)
    SettingsRow("快捷短语", "${counts.value.third} 条")
}

/** 关闭开发者选项并返回。 */
@Composable
private fun ColumnScope.closeContent(ctx: Context, onBack: () -> Unit) {
    // Clears the unlock flag before calling onBack, so the page is locked again once the user
    // leaves it.
    SettingsRow("关闭开发者选项", onClick = { UpdatePref.setDevUnlocked(ctx, false); onBack() })
}
