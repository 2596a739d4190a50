/*
 * Shows a dialog whenever the hot-word updater's notice flow holds a pending notice, builds its
 * body from that notice's version, entries and note, and hands the version back to the updater
 * when the user confirms.
 */
package com.sellatro.app.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.store.HotWordUpdater
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont

/**
 * 热词更新提示：HotWordUpdater.notice 有待显示的提示时弹出对话框，
 * 点确认按钮即把该版本的提示标为已读。
 */
@Composable
fun HotWordNoticePrompt() {
    val ctx = LocalContext.current
    // collectAsState recomposes on each new value, so if the flow later emits null the early
    // return below drops the dialog from composition.
    val pending by HotWordUpdater.notice.collectAsState()
    val p = pending ?: return
    // onDismissRequest does nothing, so back presses and outside taps leave the dialog open and
    // the button is the only way out.
    AlertDialog(
        onDismissRequest = {},
        title = { Text("热词库已更新") },
        text = { Text(HotWordUpdater.noticeText(p.version, p.entries, p.note), color = DS.secondaryLabel, fontSize = DSFont.caption) },
        confirmButton = {
            TextButton(onClick = {
                // 标记该版本的提示为已读
                HotWordUpdater.consumeNotice(ctx, p.version)
            }) { Text("好的") }
        },
        containerColor = DS.cardBG
    )
}
