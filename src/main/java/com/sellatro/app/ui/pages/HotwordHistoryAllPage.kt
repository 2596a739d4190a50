/*
 * Shows every word added by one hotword update, chosen by version, with a keyword filter and
 * tap-to-copy chips. The matching history entry is looked up once per version from the cached
 * history, and the filtered list is recomputed only when that entry or the keyword changes. When
 * no cached entry matches, a notice card takes the place of the search field. Otherwise the text
 * field drives the keyword, and the filtered words appear as chips in a scrolling flow layout.
 * Tapping a chip copies its word to the clipboard.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)

package com.sellatro.app.ui.pages

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.store.HotwordHistoryStore
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.components.DSFootnoteText
import com.sellatro.app.ui.components.DSMetaText
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSSpace

/**
 * 热词更新 · 全部词汇页 —— 某一次更新的完整词表，支持关键词过滤。
 */
@Composable
fun HotwordHistoryAllPage(version: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on version, so the cache is read again only when the version changes. The entry is
    // null when the cache is missing or has no entry with that version. If several entries share a
    // version, the first one wins.
    val entry = remember(version) {
        HotwordHistoryStore.loadCached(ctx)?.firstOrNull { it.version == version }
    }

    // The keyword survives recomposition but is not keyed to version, so typed text is kept if the
    // version changes.
    var keyword by remember { mutableStateOf("") }
    // A null entry is filtered as an empty list, so the result is empty rather than null.
    val filtered = remember(entry, keyword) {
        HotwordHistoryStore.filter(entry?.added ?: emptyList(), keyword)
    }
    // Formatting runs only when the entry changes. It yields an empty string when there is no
    // entry.
    val date = remember(entry) { entry?.let { HotWordUpdater.formatDate(it.date) } ?: "" }
    val subtitle = if (entry != null) {
        // An empty formatted date shows as a dash. For an entry with 12 added words this gives "—
        // · 新增 12 个".
        val shownDate = date.ifEmpty { "—" }
        "$shownDate · 新增 ${entry.added.size} 个"
    } else {
        "热词更新"
    }

    // The subtitle built above is passed as the page title.
    PageScaffold(title = subtitle, onBack = onBack) {
        // A missing entry shows the card saying no word record exists, and the search field is not
        // shown.
        if (entry == null) {
            Box(Modifier.padding(DSSpace.section, DSSpace.section)) {
                DSCard(corner = 28.dp) {
                    DSMetaText("词库更新记录未登记")
                    DSFootnoteText(
                        "旧版本的热词更新没有词汇记录。",
                        bottom = 0.dp
                    )
                }
            }
        } else {
            Column(Modifier.fillMaxWidth()) {
                TextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(DSSpace.page, DSSpace.md)
                        .clip(RoundedCornerShape(DSSpace.md)),
                    placeholder = { Text("输入关键词过滤") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = DS.cardBG,
                        unfocusedContainerColor = DS.cardBG,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent
                    )
                )
                // This branch also covers an entry whose added list is empty, not only a keyword
                // that matches nothing.
                if (filtered.isEmpty()) {
                    Box(Modifier.padding(horizontal = DSSpace.section)) {
                        DSCard(corner = 28.dp) {
                            DSFootnoteText("无匹配词汇")
                        }
                    }
                } else {
                    // 词汇墙：流式排版，滚动浏览
                    FlowRow(
                        Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = DSSpace.section, vertical = DSSpace.sm),
                        horizontalArrangement = Arrangement.spacedBy(DSSpace.sm),
                        verticalArrangement = Arrangement.spacedBy(DSSpace.sm)
                    ) {
                        // Each chip captures its own word, so a tap copies exactly that word.
                        filtered.forEach { item ->
                            HotwordWordChip(item.word) { copyToClipboard(ctx, item.word) }
                        }
                    }
                }
            }
        }
    }
}

/** 复制词汇到剪贴板并 Toast 反馈 */
private fun copyToClipboard(ctx: Context, text: String) {
    // Assumes the clipboard service is a ClipboardManager; the cast throws if it is not.
    val clip = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label, and the pasted content is the word.
    clip.setPrimaryClip(ClipData.newPlainText("流声", text))
    // The short toast quotes the copied word back to the user.
    Toast.makeText(ctx, "已复制「$text」", Toast.LENGTH_SHORT).show()
}
