package com.sellatro.app.ui.tabs

import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.sellatro.app.store.DictData
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.MemorySync
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSRadius
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Declaration order sets the order of the filter chips.
 */
private enum class DictFilter(val label: String) {
    ALL("全部"), AUTO("自动学习"), MANUAL("手动添加"), REPLACE("替换规则"), NAMES("人名")
}

/**
 * One row of the merged list; each variant keeps the key its delete call needs.
 */
internal sealed class DictItem {
    data class Word(val word: String, val auto: Boolean) : DictItem()
    data class Rule(val from: String, val to: String) : DictItem()
    data class Name(val name: String) : DictItem()
}

/**
 * 词典：识别热词、替换规则与通讯录人名的查看、筛选和管理。
 * 表头直接承载数量；词条行左侧标出来源，行内只带 × 删除。
 */
@Composable
fun DictionaryTab(onOpenHotwordHistory: () -> Unit = {}) {
    val ctx = LocalContext.current
    // Loaded once; every later change goes through reload or an explicit load so the list matches
    // the store.
    val data = remember { mutableStateOf(DictionaryStore.load(ctx)) }
    val showSearch = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val manageOpen = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val filter = remember { mutableStateOf(DictFilter.ALL) }
    val confirmClear = remember { mutableStateOf(false) }
    val confirmClearNames = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 吐司显示 2.2 秒后自动清空
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            delay(2200)
            toast.value = ""
        }
    }

    // 切到本页时静默拉取最新记忆。
    LaunchedEffect(Unit) { MemorySync.refresh(ctx) { reload(ctx, data) } }

    // The keyword applies only while the search bar is open, so a hidden bar never filters the
    // list.
    val kw = if (showSearch.value) searchText.value.trim() else ""
    val d = data.value
    val f = filter.value
    // Recomputed only when the data, keyword or filter changes. The order is words, then rules,
    // then names.
    val items = remember(d, kw, f) {
        buildList {
            if (f == DictFilter.ALL || f == DictFilter.AUTO || f == DictFilter.MANUAL) {
                d.words
                    .filter { f == DictFilter.ALL || (f == DictFilter.AUTO) == it.auto }
                    .filter { kw.isEmpty() || it.word.contains(kw, true) }
                    .forEach { add(DictItem.Word(it.word, it.auto)) }
            }
            if (f == DictFilter.ALL || f == DictFilter.REPLACE) {
                d.rules
                    .filter { kw.isEmpty() || it.from.contains(kw, true) || it.to.contains(kw, true) }
                    .forEach { add(DictItem.Rule(it.from, it.to)) }
            }
            if (f == DictFilter.ALL || f == DictFilter.NAMES) {
                // Words and rules match the keyword ignoring case; names match case-sensitively.
                d.contacts.filter { kw.isEmpty() || it.contains(kw) }.forEach { add(DictItem.Name(it)) }
            }
        }
    }

    // 导入 / 导出 / 通讯录权限
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) scope.launch { toast.value = DictionaryIO.exportTo(ctx, uri) } }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) scope.launch {
            toast.value = DictionaryIO.importFrom(ctx, uri)
            // Reload after import so the list shows what was actually written.
            data.value = DictionaryStore.load(ctx)
        }
    }
    val askContacts = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) importContacts(scope, ctx, data, toast)
        else toast.value = "没有通讯录权限，可在系统设置里开启"
    }

    Box(Modifier.fillMaxSize().background(DS.pageBG), contentAlignment = Alignment.TopStart) {
        // 100 dp of bottom padding lets the last row scroll clear of the add button, which takes
        // 24 + 56 = 80 dp.
        LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
            // 表头：查找 / 操作，直接承载数量。
            item {
                DetailNavBar(
                    title = "词典",
                    trailingText = if (kw.isEmpty()) "${items.size}" else "${items.size}/${d.words.size + d.rules.size + d.contacts.size}",
                    actions = listOf(
                        NavBarAction(DSIcon.search, "查找", active = showSearch.value) {
                            // Closing the search also empties the text, so reopening starts blank.
                            if (showSearch.value) { showSearch.value = false; searchText.value = "" }
                            else showSearch.value = true
                        },
                        NavBarAction(DSIcon.settings, "操作", active = manageOpen.value) {
                            manageOpen.value = !manageOpen.value
                        },
                    )
                )
            }

            // 查找（可开关）
            if (showSearch.value) {
                item { DictSearchBar(searchText) }
            }

            // 通话记录热词上传历史入口
            if (onOpenHotwordHistory != null) {
                item { HotwordHistoryEntry(onClick = onOpenHotwordHistory) }
            }

            // 管理（可开关）：筛选 + 导入/导出/人名/清空。
            if (manageOpen.value) {
                item {
                    DictManageBar(
                        filter = f,
                        onFilter = { filter.value = it },
                        onImport = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) },
                        onExport = { exportLauncher.launch("sellatro-dictionary.json") },
                        onImportContacts = {
                            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_CONTACTS)
                                == PackageManager.PERMISSION_GRANTED
                            ) importContacts(scope, ctx, data, toast)
                            else askContacts.launch(android.Manifest.permission.READ_CONTACTS)
                        },
                        onClearNames = { confirmClearNames.value = true },
                        onClear = { confirmClear.value = true },
                    )
                }
            }

            val hasData = d.words.isNotEmpty() || d.rules.isNotEmpty() || d.contacts.isNotEmpty()
            if (items.isEmpty()) {
                item {
                    EmptyState(
                        text = when {
                            kw.isNotEmpty() -> "没有匹配的结果"
                            f != DictFilter.ALL -> "${f.label} 下没有条目"
                            hasData -> "没有匹配的条目"
                            else -> "词典是空的\n\n识别结果会自动学习；也可点右下角「+」手动添加"
                        },
                        modifier = Modifier.padding(horizontal = DSSpace.section)
                    )
                }
            } else {
                item {
                    AppleGroupCard(modifier = Modifier.padding(horizontal = DSSpace.section)) {
                        items.forEachIndexed { index, item ->
                            val source = when (item) {
                                is DictItem.Word -> if (item.auto) "本机识别后更正" else "手动添加"
                                is DictItem.Rule -> "替换规则"
                                is DictItem.Name -> "人名"
                            }
                            DictRow(
                                label = when (item) {
                                    is DictItem.Word -> item.word
                                    is DictItem.Rule -> "${item.from} → ${item.to}"
                                    is DictItem.Name -> item.name
                                },
                                source = source,
                                onRemove = {
                                    when (item) {
                                        is DictItem.Word -> { DictionaryStore.removeWord(ctx, item.word); reload(ctx, data) }
                                        is DictItem.Rule -> { DictionaryStore.removeRule(ctx, item.from); reload(ctx, data) }
                                        is DictItem.Name -> { DictionaryStore.removeContact(ctx, item.name); reload(ctx, data) }
                                    }
                                },
                                showSeparator = index < items.lastIndex
                            )
                        }
                    }
                }
            }
        }

        // 吐司提示
        if (toast.value.isNotEmpty()) {
            AppleLabel(
                toast.value,
                style = DSFont.caption,
                color = DS.systemBackground,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(start = DSSpace.section, end = DSSpace.section, bottom = 120.dp)
                    .clip(RoundedCornerShape(50))
                    .background(DS.action)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                textAlign = TextAlign.Center
            )
        }

        Box(
            Modifier.align(Alignment.BottomEnd).padding(end = 24.dp, bottom = 24.dp)
                .size(56.dp).clip(CircleShape).background(DS.action)
                .clickable { showAdd.value = true },
            contentAlignment = Alignment.Center
        ) {
            AppleIcon(Icons.Outlined.Add, "添加", Modifier.size(DSIcon.lg), DS.systemBackground)
        }
    }

    if (showAdd.value) {
        EntryDialog("添加词条", "", "", { showAdd.value = false }) { word, wrong ->
            val wv = wrong.trim()
            // Snapshot taken before writing, so a failed save can be rolled back to exactly this
            // state.
            val before = DictionaryStore.load(ctx)
            // A rule only takes a new slot when no rule already uses this wrong form as its
            // source, so at 300 rules an existing source can still be re-pointed while a new one
            // is refused.
            if (wv.isNotEmpty() && before.rules.none { it.from == wv } && before.rules.size >= 300) {
                return@EntryDialog "替换规则已满（300 条），请先删除一些"
            }
            DictionaryStore.addWord(ctx, word); if (wv.isNotEmpty()) DictionaryStore.addRule(ctx, wv, word)
            val after = DictionaryStore.load(ctx)
            // Success is judged by reloading from the store rather than trusting the add calls:
            // the word must be present and, when a wrong form was given, a rule mapping it to this
            // word. Otherwise the snapshot is written back.
            if (after.words.any { it.word == word }) {
                if (wv.isNotEmpty() && after.rules.none { it.from == wv && it.to == word }) {
                    DictionaryStore.save(ctx, before)
                    reload(ctx, data)
                    return@EntryDialog "设置未保存，请重试"
                }
                // Clearing the search and switching the filter keeps the new entry visible: MANUAL
                // shows a plain word, while ALL is needed to show both the word and its rule.
                // Returning null tells the dialog there is no error.
                reload(ctx, data); showAdd.value = false; searchText.value = ""; filter.value = if (wv.isNotEmpty()) DictFilter.ALL else DictFilter.MANUAL; toast.value = "已保存"; null
            } else {
                DictionaryStore.save(ctx, before)
                reload(ctx, data)
                "设置未保存，请重试"
            }
        }
    }
    if (confirmClearNames.value) {
        ConfirmDialog(
            "清空人名", "将删除全部已导入的通讯录人名（仅本机数据）。确定？",
            { confirmClearNames.value = false },
            { DictionaryStore.clearContacts(ctx); reload(ctx, data); toast.value = "已清空人名" }
        )
    }
    if (confirmClear.value) {
        ConfirmDialog(
            "清空词典", "将删除全部识别词和替换规则（包括自动学来的），并清除云端已保存的词典，不可恢复。确定？",
            { confirmClear.value = false },
            { DictionaryStore.clearWordsAndRules(ctx); reload(ctx, data); toast.value = "已清空" }
        )
    }
}

/**
 * Replaces the state with a fresh load so the screen recomposes from stored data.
 */
private fun reload(ctx: android.content.Context, data: MutableState<DictData>) {
    data.value = DictionaryStore.load(ctx)
}

/**
 * Reads device contacts off the composition in the given scope and merges them into the name list.
 * Callers must hold READ_CONTACTS first.
 */
private fun importContacts(
    scope: CoroutineScope, ctx: android.content.Context,
    data: MutableState<DictData>, toast: MutableState<String>
) = scope.launch {
    // Snapshot for rollback, taken before the device contacts are read.
    val before = DictionaryStore.load(ctx)
    val (added, _) = readDeviceContacts(ctx)
    val contactRollbackToast = "设置未保存，请重试"
    // Nothing new was read from the device. "No new names" is shown only if words, rules and names
    // all still match the snapshot; any difference gets the retry message.
    if (added.isEmpty()) {
        val current = DictionaryStore.load(ctx)
        val unchanged = before.words == current.words &&
            before.rules == current.rules &&
            before.contacts == current.contacts
        toast.value = if (unchanged) "没有新人名" else contactRollbackToast
    } else {
        // Names are capped at 500 in total. With 480 stored and 50 read, only the first 20 are
        // imported.
        val importedNow = added.take(500 - before.contacts.size)
        DictionaryStore.addContacts(ctx, importedNow)
        val saved = DictionaryStore.load(ctx)
        val unchanged = DictionaryStore.addContacts(ctx, added)
        // Every name taken for import must appear in the reloaded data. Otherwise the snapshot
        // from before the import is restored, both in the store and on screen.
        if (importedNow.all { importedName -> saved.contacts.any { it == importedName } }) {
            data.value = saved
            toast.value = if (unchanged == 0) "导入完成：新增 0 条" else "通讯录设置未保存，请重试"
        } else {
            DictionaryStore.save(ctx, before)
            data.value = before
            toast.value = contactRollbackToast
        }
    }
}

/** 词典内嵌查找框，输入即筛选。 */
@Composable
private fun DictSearchBar(query: MutableState<String>) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.md)
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = DSSpace.section).padding(bottom = DSSpace.s)
            .clip(shape).background(DS.secondaryGroupedBackground)
            .padding(horizontal = DSSpace.md, vertical = DSSpace.sm),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AppleIcon(DSIcon.search, null, Modifier.size(DSIcon.s), DS.tertiaryLabel)
        Spacer(Modifier.width(DSSpace.xs))
        Box(Modifier.weight(1f)) {
            if (query.value.isEmpty()) AppleLabel("查找", style = DSFont.body, color = DS.tertiaryLabel)
            BasicTextField(
                value = query.value, onValueChange = { query.value = it }, singleLine = true,
                textStyle = TextStyle(fontSize = DSFont.body, color = DS.label, fontFamily = DSFont.labelFamily),
                cursorBrush = SolidColor(DS.accent), modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

/** 通话记录热词上传历史的入口行。 */
@Composable
private fun HotwordHistoryEntry(onClick: () -> Unit) {
    AppleFlatRow(
        leadingIcon = DSIcon.clock,
        leadingTint = DS.tertiaryLabel,
        leadingSize = DSIcon.s,
        title = "全局热词历史",
        subtitle = "上传到此词典的通话记录热词",
        showChevron = true,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = DSSpace.section).padding(bottom = DSSpace.xs)
    )
}

/** 词典管理条（按需开关）：筛选 + 导入 / 导出 / 人名 / 清空，只带文字标签。 */
@Composable
private fun DictManageBar(
    filter: DictFilter,
    onFilter: (DictFilter) -> Unit,
    onImport: () -> Unit,
    onExport: () -> Unit,
    onImportContacts: () -> Unit,
    onClearNames: () -> Unit,
    onClear: () -> Unit
) {
    val shape = androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.lg)
    Column(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = DSSpace.section).padding(bottom = DSSpace.s)
            .clip(shape).background(DS.secondaryGroupedBackground)
    ) {
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
            // One chip per filter, spaced 6 dp apart; the row scrolls horizontally when the chips
            // overflow.
            DictFilter.values().forEachIndexed { i, item ->
                if (i > 0) Spacer(Modifier.width(6.dp))
                AppleChip(item.label, selected = filter == item, onClick = { onFilter(item) })
            }
        }
        Spacer(Modifier.height(DSSpace.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            DictTextAction("导入", onImport)
            Spacer(Modifier.width(DSSpace.s))
            DictTextAction("导出", onExport)
            Spacer(Modifier.width(DSSpace.s))
            DictTextAction("读取人名", onImportContacts)
            // The weight pushes the two destructive actions to the far end, away from import and
            // export.
            Spacer(Modifier.weight(1f))
            AppleLabel("清空人名", style = DSFont.caption, color = DS.systemRed, maxLines = 1,
                modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.sm))
                    .clickable(onClick = onClearNames))
            Spacer(Modifier.width(DSSpace.s))
            AppleLabel("清空词典", style = DSFont.caption, color = DS.systemRed, maxLines = 1,
                modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.sm))
                    .clickable(onClick = onClear))
        }
    }
}

@Composable
private fun DictTextAction(label: String, onClick: () -> Unit) {
    AppleLabel(
        label,
        style = DSFont.caption,
        color = DS.systemBlue,
        maxLines = 1,
        modifier = Modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.sm))
            .clickable(onClick = onClick)
    )
}

/** 词条行：左侧来源标签 + 词条原文 + 行内 × 删除。 */
@Composable
private fun DictRow(
    label: String,
    source: String,
    onRemove: () -> Unit,
    showSeparator: Boolean = true
) {
    AppleFlatRow(
        leading = {
            AppleLabel(source, style = DSFont.footnote, color = DS.tertiaryLabel)
        },
        title = label,
        titleMaxLines = 2,
        showChevron = false,
        separator = showSeparator,
        trailing = {
            AppleLabel(
                "×", style = DSFont.body, color = DS.tertiaryLabel,
                modifier = Modifier
                    .clip(androidx.compose.foundation.shape.RoundedCornerShape(DSRadius.sm))
                    .clickable(onClick = onRemove)
                    .padding(horizontal = 6.dp, vertical = 2.dp)
            )
        }
    )
}

@Composable
private fun EntryDialog(
    title: String, preFilled: String, preWrong: String,
    onDismiss: () -> Unit, onSave: (String, String) -> String?
) {
    val word = remember { mutableStateOf(preFilled) }
    val wrong = remember { mutableStateOf(preWrong) }
    val error = remember { mutableStateOf("") }
    // 自带容器、居中定宽。
    AppleDialog(
        onDismiss = onDismiss, title = if (preWrong.isEmpty()) title else "添加替换规则",
        containerModifier = Modifier.fillMaxWidth(0.84f),
        buttons = {
            DialogSingleButton("保存", onClick = {
                val w = word.value.trim()
                if (w.isEmpty()) { error.value = "词/译文不能为空"; return@DialogSingleButton }
                error.value = onSave(w, wrong.value) ?: return@DialogSingleButton
            })
            DialogSingleButton("取消", onClick = onDismiss, action = false)
        }
    ) {
        Column {
            AppleLabel("识别热词", style = DSFont.footnote, color = DS.secondaryLabel)
            Spacer(Modifier.height(5.dp))
            AlertInputField(word, placeholder = "给识别偏置用的词（如人名/术语）")
            Spacer(Modifier.height(DSSpace.lg))
            AppleLabel("识别出错时的写法（选填）", style = DSFont.footnote, color = DS.secondaryLabel)
            Spacer(Modifier.height(5.dp))
            AlertInputField(wrong, placeholder = "识别结果里常被写成的错误词，如「锆石」")
            if (error.value.isNotEmpty()) {
                Spacer(Modifier.height(5.dp))
                AppleLabel(error.value, style = DSFont.caption, color = DS.systemRed)
            }
        }
    }
}

@Composable
private fun ConfirmDialog(title: String, message: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AppleDialog(
        onDismiss = onDismiss, title = title,
        containerModifier = Modifier.fillMaxWidth(0.84f),
        buttons = {
            DialogSingleButton("删除", onClick = onConfirm, destructive = true)
            DialogSingleButton("取消", onClick = onDismiss, action = false)
        }
    ) { AppleLabel(message, style = DSFont.footnote, color = DS.secondaryLabel) }
}
