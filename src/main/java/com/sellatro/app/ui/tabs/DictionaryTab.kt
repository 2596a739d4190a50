/*
 * Shows and manages the dictionary screen: recognition words (auto-learned or manual), replacement
 * rules and imported contact names. The screen can filter and search them, and it opens dialogs
 * that write to DictionaryStore. DictionaryTab owns every MutableState and passes it down to
 * dictionaryContent, the dialogs and the background helpers. Each write to the store is followed
 * by reloadDictionary, and the screen only changes through that state. Add and edit check their
 * own writes by reading the store back, and a failed add is rolled back to a snapshot taken before
 * the write. Import, export and contact import run in coroutines and report back through the
 * shared toast state.
 */
package com.sellatro.app.ui.tabs

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sellatro.app.store.DictData
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.store.MemorySync
import com.sellatro.app.ui.pages.AppleEditorField
import com.sellatro.app.ui.pages.AppleDictionaryEntryIssue
import com.sellatro.app.ui.pages.AppleEditorSheet
import com.sellatro.app.ui.pages.appleFormLabel
import com.sellatro.app.ui.pages.validateAppleDictionaryEntry
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSIcon
import com.sellatro.app.ui.theme.DSRadius
import com.sellatro.app.ui.theme.DSSpace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Filter chips come from the declaration order of these entries, because FilterSegments draws one
 * segment per entry in entries order and shows label as its text.
 */
internal enum class DictFilter(val label: String) {
    ALL("全部"), AUTO("自动学习"), MANUAL("手动添加"), REPLACE("替换规则"), NAMES("人名")
}

/**
 * One row in the list. These are data classes, so the LazyColumn key built from toString includes
 * both the subtype and every field, for example Rule(from=张维, to=张伟).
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
    // The store is read synchronously only on first composition; with no remember keys it is not
    // read again on recomposition, so later changes arrive only when reloadDictionary assigns a
    // new value.
    val data = remember { mutableStateOf(DictionaryStore.load(ctx)) }
    val showSearch = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val manageOpen = remember { mutableStateOf(false) }
    val showAdd = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<DictItem?>(null) }
    val filter = remember { mutableStateOf(DictFilter.ALL) }
    val confirmClear = remember { mutableStateOf(false) }
    val confirmClearNames = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 吐司显示 2.2 秒后自动清空
    LaunchedEffect(toast.value) {
        // The empty check stops the effect from looping, because clearing the text restarts it
        // with an empty key that does nothing. A new message inside the 2.2 seconds cancels the
        // pending delay and restarts the countdown.
        if (toast.value.isNotEmpty()) {
            delay(2200)
            toast.value = ""
        }
    }

    // 切到本页时静默拉取最新记忆。
    LaunchedEffect(Unit) { MemorySync.refresh(ctx) { reloadDictionary(ctx, data) } }

    // The keyword counts only while the search bar is shown, so hiding the bar stops filtering
    // without erasing the typed text.
    val kw = if (showSearch.value) searchText.value.trim() else ""
    val d = data.value
    val f = filter.value
    // Rebuilt only when the data, the keyword or the filter changes, and the result is ordered as
    // words, then rules, then names.
    val items = remember(d, kw, f) {
        buildList {
            // For AUTO the test (f == AUTO) == it.auto keeps only auto words; for MANUAL it
            // becomes false == it.auto and keeps only non-auto words. Word and rule matching
            // ignore case.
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
                // Names are matched with a case-sensitive contains, unlike words and rules.
                d.contacts.filter { kw.isEmpty() || it.contains(kw) }.forEach { add(DictItem.Name(it)) }
            }
        }
    }

    // 导入 / 导出 / 通讯录权限
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> onExportResult(scope, ctx, toast, uri) }
    // The MIME types for the picker are supplied when the launcher is started, and the chosen Uri,
    // or null on cancel, goes to onImportResult.
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> onImportResult(scope, toast, ctx, data, uri) }
    // A grant starts the contact import right away; a refusal only shows a hint, and the launcher
    // result is the only path here to importContacts.
    val askContacts = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) importContacts(scope, ctx, data, toast)
        else toast.value = "没有通讯录权限，可在系统设置里开启"
    }

    Box(Modifier.fillMaxSize().background(DS.pageBG), contentAlignment = Alignment.TopStart) {
        LazyColumn(contentPadding = PaddingValues(bottom = 100.dp)) {
            // items is copied into a new ArrayList before it is handed to the list builder.
            dictionaryContent(
                ArrayList(items), showSearch, searchText, filter, ctx, scope, askContacts, data,
                confirmClearNames, toast, kw, onOpenHotwordHistory, manageOpen, exportLauncher,
                importLauncher, confirmClear, editing,
            )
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

        // Floating add button pinned to the bottom-right corner; it only opens the add dialog.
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
        // The save callback returns an error text that the dialog shows, or "" on success. It
        // validates the entry, trims both fields, takes a snapshot of the store, checks the rule
        // limit, writes the word and then the optional rule, and finally reads the store back to
        // confirm both writes.
        EntryDialog("添加词条", "", "", { showAdd.value = false }) { word, wrong ->
            dictionaryEntryIssue(word, wrong)?.let { return@EntryDialog it }
            val w = word.trim(); val wv = wrong.trim()
            val before = DictionaryStore.load(ctx)
            // The limit is checked against the snapshot before anything is written, so a full rule
            // table blocks the word as well.
            rulesFullIssue(before, wv)?.let { return@EntryDialog it }
            DictionaryStore.addWord(ctx, w); if (wv.isNotEmpty()) DictionaryStore.addRule(ctx, wv, w)
            val after = DictionaryStore.load(ctx)
            // Success is judged from the stored data rather than from the return values of the
            // writes. For example, with w=张伟 and wv=张维, the word 张伟 and the rule 张维→张伟 must both
            // be present.
            if (after.words.any { it.word == w }) {
                if (wv.isNotEmpty() && after.rules.none { it.from == wv && it.to == w }) {
                    // Restoring the snapshot also undoes the word that was just added, so a
                    // half-saved entry never stays behind.
                    DictionaryStore.save(ctx, before)
                    reloadDictionary(ctx, data)
                    return@EntryDialog "设置未保存，请重试"
                }
                // The filter switches to ALL when a rule was added, so both the word and the rule
                // row are visible, and to MANUAL otherwise. The search is cleared so the new entry
                // is not hidden, and the closing "" tells the dialog there is no error.
                reloadDictionary(ctx, data); showAdd.value = false; searchText.value = ""; filter.value = if (wv.isNotEmpty()) DictFilter.ALL else DictFilter.MANUAL; toast.value = "已保存"; ""
            } else {
                DictionaryStore.save(ctx, before)
                reloadDictionary(ctx, data)
                "设置未保存，请重试"
            }
        }
    }
    // A word row edits the word (a misheard form given adds its rule); a rule row edits the rule in place.
    editing.value?.let { item ->
        val rule = item as? DictItem.Rule
        // Editing a rule starts from its target word. The cast is valid because name rows get no
        // click handler and so never become editing.
        val old = rule?.to ?: (item as DictItem.Word).word
        // The misheard field is filled only for a rule, so a word edit starts with it blank.
        EntryDialog("编辑词条", old, rule?.from.orEmpty(), { editing.value = null }) { word, wrong ->
            dictionaryEntryIssue(word, wrong)?.let { return@EntryDialog it }
            val w = word.trim(); val wv = wrong.trim()
            // The rule is updated in place, keyed by its old source form. The rule limit is not
            // checked on this path.
            if (rule != null) DictionaryStore.updateRule(ctx, rule.from, wv, w)
            else {
                // Editing a word with a new misheard form adds a rule, so the 300-rule limit
                // applies here.
                rulesFullIssue(DictionaryStore.load(ctx), wv)?.let { return@EntryDialog it }
                DictionaryStore.updateWord(ctx, old, w); if (wv.isNotEmpty()) DictionaryStore.addRule(ctx, wv, w)
            }
            reloadDictionary(ctx, data)
            // As with adding, success is judged from the store (just reloaded): the edited rule, or the word, must be there.
            val after = data.value
            // Like adding, the check reads back the just-reloaded state. A rule edit must find the
            // exact pair wv→w, and a word edit only needs w. This path restores no snapshot on
            // failure.
            val saved = if (rule != null) after.rules.any { it.from == wv && it.to == w } else after.words.any { it.word == w }
            if (!saved) "设置未保存，请重试" else { editing.value = null; toast.value = "已保存"; "" }
        }
    }
    if (confirmClearNames.value) {
        // Confirming clears the names, reloads, and only then shows the toast; ConfirmDialog
        // closes itself afterwards.
        ConfirmDialog(
            "清空人名", "将删除全部已导入的通讯录人名（仅本机数据）。确定？",
            { confirmClearNames.value = false },
            { DictionaryStore.clearContacts(ctx); reloadDictionary(ctx, data); toast.value = "已清空人名" }
        )
    }
    if (confirmClear.value) {
        ConfirmDialog(
            "清空词典", "将删除全部识别词和替换规则（包括自动学来的），并清除云端已保存的词典，不可恢复。确定？",
            { confirmClear.value = false },
            { DictionaryStore.clearWordsAndRules(ctx); reloadDictionary(ctx, data); toast.value = "已清空" }
        )
    }
}

/** validateAppleDictionaryEntry 的提示文字；词条可用时为 null。 */
private fun dictionaryEntryIssue(word: String, wrong: String): String? = when (validateAppleDictionaryEntry(word, wrong)) {
    // Turns each validation result into its message; null falls through as null, which callers
    // treat as an acceptable entry.
    AppleDictionaryEntryIssue.EMPTY -> "词语不能为空"
    AppleDictionaryEntryIssue.TOO_LONG -> "最多 32 个字符"
    AppleDictionaryEntryIssue.SELF_TRIGGER -> "误识写法不能是正确词语的一部分，否则会反复替换"
    null -> null
}

/**
 * Blocks only a new source form while 300 or more rules exist. For example, with 300 rules a 张维
 * that is not yet a source returns the message, an existing 张维 returns null, and an empty misheard
 * form always returns null.
 */
private fun rulesFullIssue(before: DictData, wrong: String): String? =
    if (wrong.isNotEmpty() && before.rules.none { it.from == wrong } && before.rules.size >= 300) "替换规则已满（300 条），请先删除一些" else null

/** 重新从存储读取词典。 */
internal fun reloadDictionary(ctx: Context, dataState: MutableState<DictData>) {
    // Assigning the state with the loaded value changes the remember key of items, so the list is
    // rebuilt.
    dataState.value = DictionaryStore.load(ctx)
}

/** 导出：把词典写入用户选择的文件。 */
private fun onExportResult(
    scope: CoroutineScope, ctx: Context,
    toastState: MutableState<String>, uri: Uri?,
) {
    // A null Uri means the picker was dismissed. Export returns quietly here, while import shows a
    // toast in the same case.
    if (uri == null) return
    // The task is invoked with this coroutine's scope as its receiver.
    scope.launch { DictionaryExportTask(ctx, uri, toastState)(this) }
}

/** 导入：从用户选择的文件读取词典并刷新。 */
private fun onImportResult(
    scope: CoroutineScope, toastState: MutableState<String>,
    ctx: Context, dataState: MutableState<DictData>, uri: Uri?,
) {
    // For import, a cancelled picker gets the same toast as a failure.
    if (uri == null) {
        toastState.value = "导入已取消或失败"
        return
    }
    scope.launch { importDictionary(ctx, uri, dataState, toastState) }
}

/** 导入：读取备份 JSON，合并进词典并刷新。 */
private suspend fun importDictionary(ctx: Context, uri: Uri, dataState: MutableState<DictData>, toastState: MutableState<String>) {
    // The file is read on the IO dispatcher. Any exception while reading or merging becomes null
    // through getOrNull.
    val added = withContext(Dispatchers.IO) {
        runCatching {
            val json = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            // If openInputStream returns null, the block exits with null and the import counts as
            // failed.
            DictionaryStore.importJson(ctx, json ?: return@runCatching null)
        }.getOrNull()
    }
    // The state is reloaded even after a failure, so the screen matches whatever the store now
    // holds.
    reloadDictionary(ctx, dataState)
    // The result has three outcomes: null means failure, 0 means nothing new was found, and any
    // other number is the count of entries added.
    toastState.value = when (added) {
        null -> "导入失败"
        0 -> "没有新内容可导入"
        else -> "已导入 $added 条"
    }
}

/** 从通讯录导入人名；人名已达 100 个时不导入。 */
internal fun importContacts(
    scope: CoroutineScope, ctx: Context,
    dataState: MutableState<DictData>, toastState: MutableState<String>,
) {
    scope.launch {
        // The 100 limit is checked against the in-memory state before the contacts are read, so a
        // full list never queries the contacts provider.
        if (dataState.value.contacts.size >= 100) {
            toastState.value = "人名已达 100 个上限，请先删除一些"
            return@launch
        }
        // The contacts query runs on IO, and readContactNames already returns an empty list on any
        // error.
        val names = withContext(Dispatchers.IO) { readContactNames(ctx) }
        if (names.isEmpty()) {
            toastState.value = "没有可导入的人名（仅支持 2~8 字中文姓名）"
            return@launch
        }
        // addContacts returns the added and skipped counts. With added=5 and skipped=2 the toast
        // reads 已导入 5 个人名（2 个跳过）.
        val (added, skipped) = DictionaryStore.addContacts(ctx, names)
        reloadDictionary(ctx, dataState)
        // The checks run in order, so added == 0 wins even when names were skipped.
        toastState.value = when {
            added == 0 -> "没有新内容可导入"
            skipped > 0 -> "已导入 $added 个人名（$skipped 个跳过）"
            else -> "已导入 $added 个人名"
        }
    }
}

/** 词库浏览菜单：按类型筛选 + 全量浏览/搜索。 */
private fun LazyListScope.dictionaryContent(
    items: ArrayList<DictItem>,
    showSearchState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    filterState: MutableState<DictFilter>,
    ctx: Context,
    scope: CoroutineScope,
    askContacts: ManagedActivityResultLauncher<String, Boolean>,
    dataState: MutableState<DictData>,
    confirmClearNamesState: MutableState<Boolean>,
    toastState: MutableState<String>,
    keyword: String,
    onOpenHotwordHistory: () -> Unit,
    manageOpenState: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    confirmClearState: MutableState<Boolean>,
    editingState: MutableState<DictItem?>,
) {

    // The list is built in this order: search header, optional search field, filter segments,
    // contact actions (NAMES only), then either the empty item or the rows, then the section, then
    // the manage actions.
    item { DictionaryTabSearchItem(showSearchState, searchTextState)(this) }
    if (showSearchState.value) item { DictionaryTabSearchField(searchTextState)(this) }
    item { DictionaryTabFilterItem(filterState)(this) }
    // Contact import and clear controls appear only under the NAMES filter.
    if (filterState.value == DictFilter.NAMES) {
        item { with(DictionaryTabContactsItem(ctx, scope, askContacts, dataState, confirmClearNamesState, toastState)) { invoke() } }
    }
    if (items.isEmpty()) {
        item { DictionaryTabEmptyItem(keyword, filterState)(this) }
    } else {
        item { Spacer(Modifier.height(16.dp)) }
        // Each row is told whether it is first or last. Name rows get a null onClick, so they can
        // only be deleted, which matches the cast in the edit dialog.
        itemsIndexed(items, key = { _, it -> it.toString() }) { index, item ->
            SwipeRow(item, index == 0, index == items.lastIndex, onDelete = DictItemDeleteAction(item, ctx, dataState),
                onClick = { editingState.value = item }.takeIf { item !is DictItem.Name })
        }
    }
    item { DictionaryTabSection(onOpenHotwordHistory, dataState, manageOpenState)(this) }
    // Export, import and clear actions appear only while the manage section is open.
    if (manageOpenState.value) item { DictionaryTabActionsItem(exportLauncher, importLauncher, confirmClearState)(this) }
}

/** 对话框按钮文字。 */
@Composable
private fun DialogButtonLabel(text: String) {
    // Every dialog button label goes through appleFormLabel and uses the accent color at row size.
    AppleLabel(appleFormLabel(text), color = DS.accent, fontSize = DSFont.row)
}

/**
 * A small rounded, tappable label on the card background, with its text color chosen by the
 * caller.
 */
@Composable
internal fun ManagePill(text: String, color: Color, onClick: () -> Unit) {
    AppleLabel(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(DS.cardBG)
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = color, DSFont.caption,
    )
}

// The composable that draws the row of filter segments, one per dictionary filter,
// with the selected one highlighted.
@Composable
internal fun FilterSegments(current: DictFilter, onPick: (DictFilter) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DSSpace.page)
            .clip(RoundedCornerShape(23.dp))
            .background(DS.chipBG)
            .padding(3.dp),
    ) {
        // Each segment takes an equal weight of the width. The selected one gets the card
        // background, and the others stay transparent over the chip track.
        DictFilter.entries.forEach { f ->
            val sel = f == current
            // The text is placed by a fixed top padding inside a 38dp-high segment rather than by
            // vertical alignment.
            AppleLabel(
                text = f.label, fontSize = 14.sp, fontWeight = FontWeight.Medium, color = DS.label,
                textAlign = TextAlign.Center, maxLines = 1,
                modifier = Modifier.weight(1f).height(38.dp).clip(RoundedCornerShape(20.dp))
                    .background(if (sel) DS.cardBG else Color.Transparent)
                    .clickable { onPick(f) }
                    .padding(top = 9.dp)
            )
        }
    }
}

/**
 * A thin wrapper around AppleEditorField that only adds a 52dp minimum height.
 */
@Composable
private fun DialogField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
) {
    AppleEditorField(
        value = value,
        onValueChange = onValueChange,
        placeholder = placeholder,
        modifier = Modifier.heightIn(min = 52.dp),
    )
}

/**
 * 单条的「添加 / 编辑」浮卡，保存按钮只在有词语时可点。
 */
@Composable
private fun EntryDialog(
    title: String,
    initialWord: String,
    initialWrong: String,
    onDismiss: () -> Unit,
    onSave: (word: String, wrong: String) -> String,
) {
    // The initial values are read only on first composition, so each time the dialog opens it
    // starts from the texts given to it.
    var word by remember { mutableStateOf(initialWord) }
    var wrong by remember { mutableStateOf(initialWrong) }
    var err by remember { mutableStateOf("") }
    // 弹窗打开后稍等片刻再对焦到「词语」输入框，只触发一次
    val wordFocus = remember { FocusRequester() }
    // Focus is requested once, 180 ms after the dialog first appears.
    LaunchedEffect(Unit) {
        delay(180)
        wordFocus.requestFocus()
    }
    // The save button stays disabled while the word is empty or only whitespace; other validation
    // happens in onSave.
    val canSave = word.trim().isNotEmpty()
    // Only the add dialog passes an empty initial word, so it shows 添加 while edits show 保存.
    val actionLabel = if (initialWord.isEmpty()) "添加" else "保存"
    val bg = DS.systemBackground
    // The lambda reads word and wrong when the button is pressed, so it sends the latest text. The
    // returned text becomes err, and "" clears it; closing the dialog is left to onSave.
    val save = remember(onSave) { { err = onSave(word, wrong) } }
    AppleEditorSheet(
        title = title,
        confirmLabel = actionLabel,
        confirmEnabled = canSave,
        onDismiss = onDismiss,
        onConfirm = save,
        background = bg,
    ) {
        AppleLabel(
            appleFormLabel("词语"),
            Modifier.padding(top = 8.dp, bottom = 4.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        // Typing in either field clears the last error.
        AppleEditorField(
            value = word,
            onValueChange = {
                word = it
                err = ""
            },
            placeholder = "正确写法，如「张伟」",
            modifier = Modifier.focusRequester(wordFocus),
            testTag = "apple-dictionary-word",
        )
        AppleLabel(
            appleFormLabel("常被识别成（选填）"),
            Modifier.padding(top = 12.dp, bottom = 4.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        AppleEditorField(
            value = wrong,
            onValueChange = {
                wrong = it
                err = ""
            },
            placeholder = "总被错成的写法，如「张维」",
            testTag = "apple-dictionary-misheard",
        )
        AppleLabel(
            appleFormLabel("「词语」会作为热词让识别更准。若它总被听成别的写法，把那个写法填进「常被识别成」，上屏前会自动换回来。"),
            Modifier.padding(top = 12.dp),
            DS.secondaryLabel,
            DSFont.caption,
        )
        // The error line shows only while err holds the message from the last failed save.
        if (err.isNotEmpty()) {
            AppleLabel(
                appleFormLabel(err),
                Modifier.padding(top = 12.dp).testTag("apple-dictionary-error"),
                DS.danger,
                DSFont.caption,
            )
        }
    }
}

// ════════════════════════════════════════════════════════════════════
// 个人词典
// ════════════════════════════════════════════════════════════════════

@Composable
private fun ConfirmDialog(
    title: String, message: String,
    onDismiss: () -> Unit, onConfirm: () -> Unit,
) {
    // Confirm runs onConfirm and then onDismiss, so the dialog closes after the action.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { DialogButtonLabel("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { DialogButtonLabel("取消") } },
        title = { AppleLabel(title, color = DS.label, fontSize = DSFont.row, fontWeight = FontWeight.SemiBold) },
        text = { AppleLabel(message, color = DS.secondaryLabel, fontSize = DSFont.caption) },
        containerColor = DS.cardBG,
    )
}

/** 读通讯录姓名(需已授予 READ_CONTACTS)。 */
@SuppressLint("Range")
internal fun readContactNames(ctx: Context): List<String> = runCatching {
    // A set drops duplicate names that come from different contacts.
    val out = mutableSetOf<String>()
    // Only the display name column is requested.
    val c = ctx.contentResolver.query(
        ContactsContract.Contacts.CONTENT_URI,
        arrayOf(ContactsContract.Contacts.DISPLAY_NAME), null, null, null
    )
    c?.use {
        val i = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        // If the column is missing, the index is negative and nothing is read, so the result is an
        // empty list.
        if (i >= 0) while (it.moveToNext()) {
            // normalizeContactName returns null for names it rejects, and those are skipped.
            DictionaryStore.normalizeContactName(it.getString(i)?.trim().orEmpty())?.let(out::add)
        }
    }
    // Any exception, such as a missing contacts permission, falls through to getOrDefault and
    // yields an empty list.
    out.toList()
}.getOrDefault(emptyList())
