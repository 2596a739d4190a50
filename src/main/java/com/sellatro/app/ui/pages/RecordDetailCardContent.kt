/*
 * Renders the action rows of a dictation record's detail card: optional playback of the original
 * audio, re-polish, translate and share. Every piece of changing UI state is passed in as a
 * MutableState owned by the caller. The rows, their trailing indicators and runTask all read and
 * write the same busy/outputTask pair. runTask sets busy and outputTask, launches the refinement
 * on the given scope and writes the result into output or errorMessage. Playback keeps the running
 * MediaPlayer in player so that a second tap or the end of playback can release it.
 */
package com.sellatro.app.ui.pages

import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import com.sellatro.app.store.AccountStore
import android.content.Context
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.components.DSRow
import com.sellatro.app.ui.theme.DSColors
import com.sellatro.app.ui.theme.DSSpace
import java.io.File
import kotlinx.coroutines.CoroutineScope

// ── Card content ─────────────────────────────────────────────────────────────

@Composable
internal fun ColumnScope.RecordDetailCardContent(
    audio: File?,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
    ctx: Context,
    scope: CoroutineScope,
    record: DictationRecord,
    busy: MutableState<Boolean>,
    outputTask: MutableState<String>,
    output: MutableState<String>,
    errorMessage: MutableState<String?>,
    outputCopied: MutableState<Boolean>,
    outputSaved: MutableState<Boolean>,
) {
    // The playback row and its divider appear only when there is an audio file.
    if (audio != null) {
        NestedListRow(
            icon = if (playing.value) Icons.Outlined.StopCircle else Icons.Outlined.PlayCircle,
            title = if (playing.value) "停止播放" else "播放原始录音",
            onClick = remember(playing, player, this, audio, ctx) {
                {
                    // Tapping while playing releases the held player and clears both states, so
                    // the next tap builds a fresh MediaPlayer.
                    if (playing.value) {
                        player.value?.release()
                        player.value = null
                        playing.value = false
                    } else {
                        // A new player is created for each start. A throw from setDataSource,
                        // prepare or start goes to onFailure, which releases this instance so no
                        // native player is left open. In that case playing stays false.
                        val mp = MediaPlayer()
                        runCatching {
                            mp.setDataSource(audio.absolutePath)
                            // At the natural end of playback this listener does the same cleanup
                            // as the manual stop path.
                            mp.setOnCompletionListener {
                                it.release()
                                player.value = null
                                playing.value = false
                            }
                            // prepare is the blocking variant and runs on the thread that handles
                            // the click.
                            mp.prepare()
                            mp.start()
                        }.onSuccess {
                            // player is set only after start succeeds, so it never holds an
                            // instance that failed to prepare or start.
                            player.value = mp
                            playing.value = true
                        }.onFailure {
                            mp.release()
                            Toast.makeText(ctx, "录音播放失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
        )
        // The inset is the lg padding plus 24dp plus the md gap, the same value used by every
        // divider in this card.
        DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
    }
    Box(modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = 0.dp), contentAlignment = Alignment.TopStart) {
        // The task string "dictate" is what RetryTrailing compares against to decide whether to
        // show its spinner.
        DSRow(
            icon = Icons.Outlined.AutoAwesome,
            title = "重新润色",
            onClick = remember(scope, ctx, record) {
                { runTask(scope, busy, outputTask, output, errorMessage, outputCopied, outputSaved, ctx, record, "dictate") }
            },
            trailing = { RetryTrailing(busy, outputTask) },
        )
    }
    DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
    Box(modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = 0.dp), contentAlignment = Alignment.TopStart) {
        // The title reads the target language from TranslatePref each time the row recomposes.
        DSRow(
            icon = Icons.Outlined.Language,
            title = "翻译为" + TranslatePref.target(ctx),
            onClick = remember(scope, ctx, record) {
                { runTask(scope, busy, outputTask, output, errorMessage, outputCopied, outputSaved, ctx, record, "translate") }
            },
            trailing = { TranslateTrailing(busy, outputTask) },
        )
    }
    DSDivider(inset = DSSpace.lg + 24.dp + DSSpace.md)
    RecordShareRow(ctx, record)
}

/** 分享原文：把这条记录的文字交给系统分享面板。 */
@Composable
internal fun RecordShareRow(ctx: Context, record: DictationRecord) {
    Box(modifier = Modifier.padding(horizontal = DSSpace.lg, vertical = 0.dp), contentAlignment = Alignment.TopStart) {
        DSRow(
            icon = Icons.Outlined.IosShare,
            title = "分享原文",
            onClick = remember(ctx, record) {
                {
                    // Only record.outputText is shared, as plain text.
                    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(android.content.Intent.EXTRA_TEXT, record.outputText)
                    }
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when ctx is not an
                    // Activity context. The chooser title is null.
                    ctx.startActivity(android.content.Intent.createChooser(send, null).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            },
        )
    }
}

/**
 * Shows a spinner only when busy and the active task is "dictate". If a translate is running, this
 * row keeps its chevron.
 */
@Composable
private fun RetryTrailing(
    busy: MutableState<Boolean>,
    outputTask: MutableState<String>,
) {
    if (busy.value && outputTask.value == "dictate") {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.ChevronRight, null, tint = DSColors.InkTertiary, modifier = Modifier.size(18.dp))
    }
}

/**
 * Mirrors RetryTrailing but checks for the "translate" task.
 */
@Composable
private fun TranslateTrailing(
    busy: MutableState<Boolean>,
    outputTask: MutableState<String>,
) {
    if (busy.value && outputTask.value == "translate") {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Icon(Icons.Outlined.ChevronRight, null, tint = DSColors.InkTertiary, modifier = Modifier.size(18.dp))
    }
}

/** 用所选任务重新加工这条记录；处理中时忽略再次点击。 */
internal fun runTask(
    scope: CoroutineScope, busy: MutableState<Boolean>, outputTask: MutableState<String>, output: MutableState<String>,
    errorMessage: MutableState<String?>, outputCopied: MutableState<Boolean>, outputSaved: MutableState<Boolean>,
    ctx: Context, record: DictationRecord, task: String,
) {
    // Only one job runs at a time. A tap while busy is dropped, not queued.
    if (busy.value) return
    busy.value = true
    // The previous result, error and copied/saved flags are reset before launching, so the card
    // never shows output from an earlier task.
    outputTask.value = task
    output.value = ""
    errorMessage.value = null
    outputCopied.value = false
    outputSaved.value = false
    scope.launch {
        // The token is read on the scope's dispatcher. Only refineRecordResult moves to
        // Dispatchers.IO.
        val token = AccountStore.token(ctx)
        val r = withContext(Dispatchers.IO) { refineRecordResult(token, record, task, ctx) }
        // busy is cleared before the result is written, back on the scope's context once
        // withContext returns.
        busy.value = false
        // The failure text depends on the token. An empty token gives the login prompt, for
        // example when no account is stored. Any other failure gives the generic retry message.
        r.onSuccess { output.value = it }
            .onFailure { errorMessage.value = if (token.isEmpty()) "请先登录" else "处理失败，请稍后重试" }
    }
}
