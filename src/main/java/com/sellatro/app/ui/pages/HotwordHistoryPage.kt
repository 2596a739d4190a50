/*
 * Shows the hotword library's update history as a pull-to-refresh list. A cached list appears
 * first and a network fetch then replaces it; a failure only surfaces when nothing was cached.
 * HotwordHistoryPage owns the state (items, loading, error, retryKey), and bumping retryKey from a
 * pull or the retry button restarts the fetch. OverviewCard reads the current library info from
 * UpdatePref, VersionSection renders one HistoryItem with a capped set of word chips, and
 * HotwordWordChip and EmptyState are shared building blocks.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.store.HotwordHistoryStore
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 热词更新记录页：顶部为热词库概览，下方按版本列出每次更新；支持下拉刷新。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HotwordHistoryPage(onBack: () -> Unit, onOpenAll: (Int) -> Unit) {
    val ctx = LocalContext.current
    // Stays null until either the cache or the fetch delivers a list, so null means nothing loaded
    // yet, while an empty list means loaded but with no versions.
    val items = remember { mutableStateOf<List<HotwordHistoryStore.HistoryItem>?>(null) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf(false) }
    // A plain counter whose only job is to act as the effect key: each increment cancels any
    // running fetch and starts a new one.
    val retryKey = remember { mutableIntStateOf(0) }

    // 先秒出最近一次缓存，再后台刷新。
    LaunchedEffect(Unit) {
        // Runs once when the page enters composition; if there is no cache, loading stays true
        // until the fetch below finishes.
        val cached = withContext(Dispatchers.IO) { HotwordHistoryStore.loadCached(ctx) }
        if (cached != null) {
            items.value = cached
            loading.value = false
        }
    }
    // Runs on first composition alongside the cache load, and again on every retryKey change from
    // a pull or the retry button.
    LaunchedEffect(retryKey.intValue) {
        loading.value = true
        error.value = false
        val fetched = withContext(Dispatchers.IO) { HotwordHistoryStore.fetchAndCache(ctx) }
        loading.value = false
        // A failed fetch keeps whatever list is already shown; error is set only when there is
        // nothing to show, for example no cache plus a null fetch, which switches the list to the
        // retry state.
        if (fetched != null) items.value = fetched else if (items.value == null) error.value = true
    }

    PageScaffold("热词更新", onBack) {
        PullToRefreshBox(
            isRefreshing = loading.value,
            onRefresh = { retryKey.intValue++ },
            modifier = Modifier.fillMaxSize(),
        ) {
            val list = items.value
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = DSSpace.xs),
            ) {
                item { OverviewCard(ctx) }

                when {
                    // With a null list and no error yet, only the overview card and the bottom
                    // spacer render while the refresh indicator shows the first load.
                    list == null -> if (error.value) {
                        item { EmptyState("暂时无法获取历史记录。\n下拉刷新重试，或前往 Releases 查看完整 changelog。") }
                        item {
                            Row(Modifier.fillMaxWidth().padding(horizontal = DSSpace.lg, vertical = DSSpace.md)) {
                                OutlinedButton(onClick = { retryKey.intValue++ }) { Text("重试") }
                            }
                        }
                    }

                    // Reached only when the store returned a real but empty list, as distinct from
                    // the null case above.
                    list.isEmpty() -> item { EmptyState("尚无版本更新记录。") }

                    else -> itemsIndexed(list) { index, entry ->
                        VersionSection(entry, onOpenAll = { onOpenAll(entry.version) })
                    }
                }

                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

@Composable
internal fun OverviewCard(ctx: android.content.Context) {
    // Preferences are read directly during composition; a version of 0 or less is treated as the
    // built-in library with no downloaded update.
    val v = UpdatePref.hotVersion(ctx)
    val entries = UpdatePref.hotEntries(ctx)
    val date = HotWordUpdater.formatDate(UpdatePref.hotDate(ctx))
    SettingsSection(footer = "热词随网络流行语与品牌名持续更新，打开 App 时自动下载，不上传任何输入内容。") {
        Column(
            modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
            verticalArrangement = Arrangement.spacedBy(DSSpace.xs),
        ) {
            AppleLabel(
                text = if (v > 0) "热词库 v$v" else "热词库 · 随安装包内置",
                fontSize = DSFont.row,
                color = DS.label,
                fontWeight = FontWeight.SemiBold,
            )
            // For example, v = 3 and 120 entries give "共 120 词" followed by the date part, which
            // is dropped entirely when formatDate returns an empty string.
            val sub = if (v > 0) {
                "共 $entries 词" + (if (date.isNotEmpty()) " · ${date}更新" else "")
            } else {
                "尚未下载增量更新"
            }
            AppleLabel(text = sub, fontSize = DSFont.caption, color = DS.secondaryLabel)
        }
    }
}

@Composable
internal fun VersionSection(entry: HotwordHistoryStore.HistoryItem, onOpenAll: () -> Unit) {
    val date = HotWordUpdater.formatDate(entry.date)
    SettingsSection {
        Column(
            modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = DSSpace.md),
            verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
        ) {
            AppleLabel(
                text = date.ifEmpty { "—" },
                fontSize = DSFont.row,
                color = DS.label,
                fontWeight = FontWeight.SemiBold,
            )
            // Joins the note and the removal count, skipping empty parts: an empty note with
            // removedCount 2 gives "移除 2 个", and if both are empty no caption is shown.
            val meta = listOf(entry.note, if (entry.removedCount > 0) "移除 ${entry.removedCount} 个" else "")
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            if (meta.isNotEmpty()) AppleLabel(text = meta, fontSize = DSFont.caption, color = DS.secondaryLabel)
            if (entry.added.isNotEmpty()) {
                FlowRow(
                    modifier = Modifier.padding(top = DSSpace.xs),
                    horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                    verticalArrangement = Arrangement.spacedBy(DSSpace.sm),
                ) {
                    // Caps the inline chips at 12 and summarises the rest, so 15 added words show
                    // 12 chips plus a "+3" chip, and the full list is reachable from the row
                    // below.
                    entry.added.take(12).forEach { w -> HotwordWordChip(w.word) }
                    if (entry.added.size > 12) {
                        HotwordWordChip("+${entry.added.size - 12}")
                    }
                }
            }
        }
        // 词条较多时折叠，提供进入全部词条的入口。
        if (entry.added.size > 12) {
            DSDivider(DSSpace.lg)
            SettingsRow(
                title = "查看全部 ${entry.added.size} 个",
                onClick = onOpenAll,
                trailing = {
                    AppleLabel(text = "查看全部", color = DS.systemBlue, fontWeight = FontWeight.Medium)
                },
            )
        }
    }
}

/**
 * 词条徽章：全圆角浅底胶囊；传入 [onClick] 时可点击。
 */
@Composable
fun HotwordWordChip(word: String, onClick: (() -> Unit)? = null) {
    // Clipping before background makes the fill follow the pill shape (50 percent corners).
    // Clickable comes before padding, so the touch area includes the padding; without onClick the
    // chip is not clickable at all.
    AppleLabel(
        text = word,
        color = DS.label,
        fontSize = DSFont.caption,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(DS.chipBG)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

@Composable
internal fun EmptyState(hint: String) {
    // Insets the card by the section spacing so empty and error hints line up with the surrounding
    // sections.
    Box(Modifier.padding(horizontal = DSSpace.section)) {
        DSCard(padding = 28.dp) {
            AppleLabel(text = hint, modifier = Modifier.fillMaxWidth(), color = DS.secondaryLabel, fontSize = DSFont.caption)
        }
    }
}
