package com.sellatro.app.ime.panel

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.MainActivity
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.store.AddResult
import com.sellatro.app.store.QuickPhrase
import com.sellatro.app.store.QuickPhraseStore
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.theme.HarmonyKeyText

/** 剪贴板/常用语面板共用：收起展开的操作行与选词。 */
fun collapseAll(openRow: MutableState<String>, pickingRow: MutableState<String>) {
    openRow.value = ""
    pickingRow.value = ""
}

/** 面板内提示：同一句也要重新弹出，所以每次都推进 revision。 */
fun showToast(toast: MutableState<String>, lastToast: MutableState<String>, toastRevision: MutableState<Int>, msg: String) {
    toast.value = msg
    lastToast.value = msg
    toastRevision.value = toastRevision.value + 1
}

/** 把剪贴内容存为常用语，并刷新面板里的常用语列表。 */
fun pasteAsPhrase(
    ctx: Context,
    phrases: MutableState<List<QuickPhrase>>,
    toast: MutableState<String>,
    lastToast: MutableState<String>,
    toastRevision: MutableState<Int>,
    text: String,
) {
    val msg = when (QuickPhraseStore.add(ctx, text)) {
        AddResult.ADDED -> "已存为常用语"
        AddResult.DUPLICATE -> "常用语里已有这条"
        AddResult.EMPTY -> "内容为空"
    }
    phrases.value = QuickPhraseStore.load(ctx)
    showToast(toast, lastToast, toastRevision, msg)
}

/** 打开 App 的常用语管理页。 */
fun openPhrasesManage(ctx: Context, openRow: MutableState<String>, pickingRow: MutableState<String>) {
    collapseAll(openRow, pickingRow)
    ctx.startActivity(
        Intent(ctx, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_ROUTE, AppRoute.QuickPhrases.path)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}

/** 展开行里的一个文字按钮；[danger] 为删除类操作。 */
@Composable
fun RowScope.RowAction(theme: KbTheme, label: String, danger: Boolean = false, onClick: () -> Unit) {
    HarmonyKeyText(
        label, color = if (danger) theme.accent else theme.brandInk, fontSize = 14.sp, maxLines = 1,
        modifier = Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 8.dp).testTag("row-$label"),
    )
}
