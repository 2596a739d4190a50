package com.sellatro.app.ui.tabs

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictData
import com.sellatro.app.store.DictionaryStore
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 重新从存储读取词典。 */
private fun reloadDictionary(ctx: Context, dataState: MutableState<DictData>) {
    dataState.value = DictionaryStore.load(ctx)
}

/** 导出：把词典写入用户选择的文件。 */
private fun onExportResult(
    scope: CoroutineScope, ctx: Context,
    toastState: MutableState<String>, uri: Uri?,
) {
    // A null uri means no file was chosen, so export ends with no message.
    if (uri == null) return
    scope.launch { exportDictionary(ctx, uri, toastState) }
}

/** 导入：从用户选择的文件读取词典并刷新。 */
private fun onImportResult(
    scope: CoroutineScope, toastState: MutableState<String>,
    ctx: Context, dataState: MutableState<DictData>, uri: Uri?,
) {
    // Import, unlike export, tells the user when no file came back.
    if (uri == null) {
        toastState.value = "导入已取消或失败"
        return
    }
    scope.launch { importDictionary(ctx, uri, dataState, toastState) }
}

/** 从通讯录导入人名；人名已达 100 个时不导入。 */
private fun importContacts(
    scope: CoroutineScope, ctx: Context,
    dataState: MutableState<DictData>, toastState: MutableState<String>,
) {
    scope.launch {
        // The limit is checked before reading contacts, so no contact lookup happens once 100
        // names are stored.
        if (dataState.value.contacts.size >= 100) {
            toastState.value = "人名已达 100 个上限，请先删除一些"
            return@launch
        }
        // The contact read runs on the IO dispatcher; the result and state updates come back on
        // the scope's own context.
        val names = withContext(Dispatchers.IO) { pickContacts(ctx) }
        // An empty result means nothing qualified, so the store is left untouched.
        if (names.isEmpty()) {
            toastState.value = "没有可导入的人名（仅支持 2~8 字中文姓名）"
            return@launch
        }
        val (added, skipped) = DictionaryStore.addContacts(ctx, names)
        // Reload from storage so the shown list matches what addContacts actually stored, skipped
        // names included.
        reloadDictionary(ctx, dataState)
        // added == 0 is tested first, so a run where everything was skipped reports no new content
        // rather than a skip count.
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
) {

    item { DictionaryHeader(showSearchState, searchTextState) }
    if (showSearchState.value) item { SearchField(searchTextState) }
    item { FilterRow(filterState) }
    // The contacts row is shown only under the names filter.
    if (filterState.value == DictFilter.NAMES) {
        item { ContactsRow(ctx, scope, askContacts, dataState, confirmClearNamesState, toastState) }
    }
    if (items.isEmpty()) {
        item { EmptyState(keyword, filterState) }
    } else {
        item { Spacer(Modifier.height(16.dp)) }
        // Compose needs distinct keys, so no two items may share the same toString() text.
        itemsIndexed(items, key = { _, it -> it.toString() }) { index, item ->
            DictItemRow(index, item, items, ctx, dataState)
        }
    }
    item { FooterRow(onOpenHotwordHistory, dataState, manageOpenState) }
    if (manageOpenState.value) item { ManageRow(exportLauncher, importLauncher, confirmClearState) }
}

@Composable
private fun ManagePill(text: String, color: Color, onClick: () -> Unit) {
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
