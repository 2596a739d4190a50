/*
 * Shows an update dialog after a silent check finds a newer version, and lets the user download
 * and install it while watching progress. A one-time effect runs the check on the IO dispatcher
 * and stores any result in found, which is what makes the dialog appear. The same state holders
 * are handed to downloadAndInstall, and the dialog reads done and total to draw progress.
 * ReleaseNoteBody turns the plain-text release notes into a heading line followed by bullet rows.
 */
package com.sellatro.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sellatro.app.store.UpdateCheck
import com.sellatro.app.ui.pages.downloadAndInstall
import com.sellatro.app.store.UpdateClient
import com.sellatro.app.store.UpdateInfo
import com.sellatro.app.store.UpdatePref
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 启动时（若开启自动检查）静默检查更新。发现新版 → 弹窗（更新说明 + 「稍后」/「下载并安装」）。
 * 确认后才下载；下载中显示进度，期间不可关闭弹窗。未发现新版或检查失败时不弹窗。
 */
@Composable
fun UpdatePrompt() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val found = remember { mutableStateOf<UpdateInfo?>(null) }
    val downloading = remember { mutableStateOf(false) }
    val done = remember { mutableLongStateOf(0L) }
    // A total of -1 means the size is unknown, and the progress bar below then runs as
    // indeterminate.
    val total = remember { mutableLongStateOf(-1L) }
    val failed = remember { mutableStateOf<UpdateCheck?>(null) }

    // Keyed on Unit, so the check runs once each time this composable enters composition. It runs
    // nothing when auto-check is off, and any result other than Found leaves found null, so no
    // dialog appears.
    LaunchedEffect(Unit) {
        if (!UpdatePref.autoCheck(ctx)) return@LaunchedEffect
        val r = withContext(Dispatchers.IO) { UpdateClient.check() }
        if (r is UpdateCheck.Found) found.value = r.info
    }

    // The early return sits after LaunchedEffect, so the effect is registered even while there is
    // nothing to show.
    val info = found.value ?: return
    // While downloading, back presses and outside taps are ignored, so the dialog stays open until
    // the download state clears.
    fun dismiss() { if (!downloading.value) found.value = null }

    // The confirm click resets the counters before launching, so a retry does not start from the
    // previous attempt's numbers. The coroutine lives in the composition-bound scope.
    AlertDialog(
        onDismissRequest = { dismiss() },
        confirmButton = {
            TextButton(
                enabled = !downloading.value,
                onClick = {
                    downloading.value = true
                    done.longValue = 0L
                    total.longValue = -1L
                    scope.launch { downloadAndInstall(ctx, info, done, total, downloading, failed) }
                },
            ) { Text(if (downloading.value) "下载中…" else "下载并安装") }
        },
        dismissButton = {
            TextButton(enabled = !downloading.value, onClick = { found.value = null }) {
                // Clears found, which hides the dialog until the check runs again on a later
                // composition.
                Text("稍后")
            }
        },
        title = { Text("发现新版本 ${info.versionName}") },
        text = {
            Column {
                // 仅更新说明可滚动，进度区始终可见
                Column(modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                    ReleaseNoteBody(info.notes)
                }
                if (downloading.value) {
                    Text(
                        UpdateClient.sizeText(done.longValue, total.longValue),
                        modifier = Modifier.padding(top = 12.dp),
                        color = DS.secondaryLabel,
                        fontSize = 13.sp,
                    )
                    val bar = Modifier.fillMaxWidth().padding(top = 6.dp)
                    // A fraction is shown only when total is positive: done 512 with total 2048
                    // gives 0.25. Otherwise, including an unknown total of -1, the bar is
                    // indeterminate, which also avoids dividing by zero.
                    if (total.longValue > 0) {
                        LinearProgressIndicator(
                            progress = { done.longValue.toFloat() / total.longValue },
                            modifier = bar,
                        )
                    } else {
                        LinearProgressIndicator(modifier = bar)
                    }
                }
            }
        },
    )
}

/**
 * 更新说明分层展示（首条中粗为标题、其余为次要色圆点行），避免把多行说明拍成一段实心墙。
 * 字号与间距靠 [DSSpace]/[DSFont] 分级；色经 [DS]。
 */
@Composable
private fun ReleaseNoteBody(notes: String) {
    // Lines are trimmed and blank lines dropped, so "Fix\n\n  - a" becomes ["Fix", "- a"].
    val lines = notes.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // Notes that are empty or contain only whitespace fall back to a generic suggestion to update.
    if (lines.isEmpty()) {
        Text("建议更新到最新版本。", fontSize = DSFont.content)
        return
    }
    Text(
        lines.first(),
        fontSize = DSFont.content,
        fontWeight = FontWeight.Medium,
    )
    // Every line after the first becomes a bullet row in the secondary colour and a smaller size.
    lines.drop(1).forEach { line ->
        Row(
            modifier = Modifier.padding(top = DSSpace.md),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "·",
                modifier = Modifier.padding(end = DSSpace.sm),
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
            Text(
                line,
                color = DS.secondaryLabel,
                fontSize = DSFont.caption,
            )
        }
    }
}
