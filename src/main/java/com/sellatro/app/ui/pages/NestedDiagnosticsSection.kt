/*
 * Shows a settings section that captures, views, shares and deletes a snapshot of this app
 * process's recent system log. Viewing runs collectDiagnosticLog on the IO dispatcher; it dumps
 * logcat for the current pid, writes the text to a file in filesDir and returns it for a dialog.
 * Sharing and clearing both act on that file, so sharing has content only after a view has written
 * it. Remembered state (busy, logBody, notice, showLog) links the rows, the status label and the
 * dialog.
 */
package com.sellatro.app.ui.pages

import android.content.Intent
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.AppleLabel
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun NestedDiagnosticsSection() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so every row works on the same path across recompositions; collectDiagnosticLog
    // overwrites this file on each read.
    val snapshotFile = remember { File(context.filesDir, "diagnostic-log-snapshot.txt") }
    var showLog by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var logBody by remember { mutableStateOf("") }
    var notice by remember { mutableStateOf("") }

    // Collects the recent process log off the main thread and opens it in a dialog.
    fun read() {
        // Drops repeat taps while a read is running, so two logcat dumps never write the snapshot
        // at once.
        if (busy) return
        busy = true
        scope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { collectDiagnosticLog(snapshotFile) } }
            // Cleared before the result is checked, so a failure also lets the row be tapped
            // again.
            busy = false
            result.onSuccess {
                // A process with no log lines still opens the dialog, showing a placeholder
                // instead of an empty body.
                logBody = if (it.isBlank()) "当前进程没有诊断日志。" else it
                showLog = true
            }.onFailure { notice = it.message ?: "日志读取失败，请重试" }
        }
    }

    SettingsSection(
        title = "诊断日志",
        footer = "读取当前 App 进程最近 300 行系统日志；不是历史链路统计。日志可能包含运行详情，发送前请检查。清空只删除本机导出快照，不清系统日志。",
    ) {
        NestedListRow(
            icon = Icons.Outlined.Description,
            title = if (busy) "正在读取日志…" else "查看故障日志",
            onClick = if (busy) null else ({ read() }),
        )
        DSDivider(inset = DSSpace.lg)
        NestedListRow(
            icon = Icons.Outlined.IosShare,
            title = "导出诊断日志",
            onClick = {
                val text = if (snapshotFile.isFile) snapshotFile.readText() else "尚未生成日志快照，请先点击「查看故障日志」。"
                if (!snapshotFile.isFile) { notice = text; return@NestedListRow }
                runCatching {
                    val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text); putExtra(Intent.EXTRA_SUBJECT, "流声 AI 输入法诊断日志") }
                    // The chooser gets FLAG_ACTIVITY_NEW_TASK because the context may not be an
                    // Activity; a missing share target shows as a notice.
                    context.startActivity(Intent.createChooser(intent, "导出诊断日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.onFailure { notice = "没有可用的分享应用" }
            },
        )
        DSDivider(inset = DSSpace.lg)
        NestedListRow(
            icon = Icons.Outlined.DeleteOutline,
            title = "清空日志快照",
            onClick = {
                val ok = !snapshotFile.exists() || snapshotFile.delete()
                logBody = ""
                notice = if (ok) "日志快照已清空" else "快照删除失败，请重试"
            },
            tint = DS.danger,
        )
        if (notice.isNotEmpty()) AppleLabel(notice, Modifier.padding(DSSpace.lg), DS.secondaryLabel, DSFont.caption)
    }

    if (showLog) {
        AlertDialog(
            onDismissRequest = { showLog = false },
            confirmButton = { TextButton(onClick = { showLog = false }) { Text("关闭") } },
            title = { Text("故障日志") },
            text = { SelectionContainer { Text(logBody) } },
            containerColor = DS.cardBG,
        )
    }
}

/** 读取本进程最近 300 行系统日志，写入快照文件并返回其内容。 */
internal fun collectDiagnosticLog(snapshot: File): String {
    // -d dumps and exits instead of streaming, -t 300 keeps the last 300 lines and --pid limits
    // output to this process.
    val proc = ProcessBuilder("logcat", "-d", "-t", "300", "--pid=${android.os.Process.myPid()}")
        .redirectErrorStream(true).start()
    // Output is read fully before waitFor so the child never blocks on a full pipe.
    val text = proc.inputStream.bufferedReader().use { it.readText() }
    proc.waitFor()
    snapshot.writeText(text)
    return text
}
