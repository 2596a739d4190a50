/*
 * Shows one saved dictation record: its time and source label, an optional voice clip player, and
 * the recognized text, with buttons that run a text task on the record and show the result. Each
 * task button calls runTask, which sets the shared busy, output and error state and fetches the
 * result off the main thread. The result card reads that same state, and from it the output can be
 * copied or appended to DictationRecordStore as a new record. One MediaPlayer per record id is
 * created on the first tap and released when the lifecycle stops or the page leaves composition.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.text.selection.SelectionContainer
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.voice.VoiceClipStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RecordDetailPage(record: DictationRecord, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // State for the result card; outputTask holds the label of the task that produced output, and
    // runTask clears all of it at the start of each run.
    var output by remember { mutableStateOf("") }
    var outputTask by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // Each flag turns its button's text to "已复制" or "已追加". sourceCopied is set on tap and never
    // cleared, while the two output flags are reset by runTask.
    var sourceCopied by remember { mutableStateOf(false) }
    var outputCopied by remember { mutableStateOf(false) }
    var outputSaved by remember { mutableStateOf(false) }
    // Null unless the clip file exists and is longer than 44 bytes, in which case no play button
    // is drawn. Keyed on record.id, so a different record re-checks its own file.
    val audio = remember(record.id) { VoiceClipStore.clipFile(ctx, record.id).takeIf { it.isFile && it.length() > 44 } }
    // Created lazily on the first play tap, not here; null means the next tap builds and prepares
    // a new player.
    var player by remember(record.id) { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember(record.id) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Stops playback when the app goes to the background, so audio does not keep running unseen.
    // Keying on record.id re-registers the observer for a new record.
    DisposableEffect(lifecycle, record.id) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) { player?.release(); player = null; playing = false }
        }
        lifecycle.addObserver(obs)
        // Releases the player on leaving composition too, since ON_STOP may never arrive before
        // the page is removed.
        onDispose { lifecycle.removeObserver(obs); player?.release(); player = null }
    }
    // The recognized text is shown only when it adds something: it is skipped when empty or equal
    // to the record's output text.
    val recognized = record.recognizedText.takeIf { it.isNotEmpty() && it != record.outputText }

    // Runs a text task on the record in the background; ignored while another one is running.
    fun runTask(task: String) {
        // The buttons are already disabled while busy; this guard also blocks a second start from
        // a tap that lands before recomposition.
        if (busy) return
        busy = true
        // Clearing output and error before launch makes the result card show the placeholder,
        // because busy is true and the value is empty.
        outputTask = task
        output = ""
        errorMessage = null
        outputCopied = false
        outputSaved = false
        scope.launch {
            val auth = AccountStore.token(ctx)
            // The label "翻译" is sent as "translate"; every other label is passed on unchanged. The
            // call runs on the IO dispatcher and the state updates after it run back in the
            // composition scope.
            val r = withContext(Dispatchers.IO) { refineRecordResult(auth, record, if (task == "翻译") "translate" else task, ctx) }
            busy = false
            r.onSuccess { output = it }
            // The token is read before the call, so an empty token means the user is not signed in
            // and gets a sign-in message. Any other failure gets a generic retry message.
            r.onFailure { errorMessage = if (auth.isEmpty()) "请先登录" else "处理失败，请稍后重试" }
        }
    }

    PageScaffold("记录详情", onBack) {
        Column(modifier = Modifier.padding(16.dp)) {
            ContentCard {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(formatIme(record.occurredAt), color = Color.White, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The play button exists only for a usable clip file; profileImeName's
                        // label still shows either way.
                        if (audio != null) {
                            Button(
                                onClick = {
                                    try {
                                        // A player that already exists is toggled in place, so
                                        // pause and resume keep the playback position.
                                        val p = player
                                        if (p != null) {
                                            if (p.isPlaying) {
                                                p.pause()
                                                playing = false
                                            } else {
                                                p.start()
                                                playing = true
                                            }
                                        } else {
                                            // First tap: the player is stored before prepare, so
                                            // if setDataSource or prepare throws, the catch below
                                            // can still release it.
                                            MediaPlayer().also { player = it }.apply {
                                                setDataSource(audio.absolutePath)
                                                setOnCompletionListener { playing = false }
                                                // Returning true marks the error as handled, so the
                                                // completion listener is not also called. Releasing
                                                // and dropping the player makes the next tap create
                                                // a new one.
                                                setOnErrorListener { mp, _, _ -> playing = false; player = null; mp.release(); true }
                                                // prepare blocks until the file is ready; for a
                                                // local file this is short, and start must come
                                                // after it.
                                                prepare()
                                                start()
                                            }.also { player = it; playing = true }
                                        }
                                    } catch (e: Exception) {
                                        // Any setup or state error releases and forgets the
                                        // player, so the next tap starts from a fresh one.
                                        player?.release(); player = null; playing = false
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0x1A7CB2FF), contentColor = Color.White
                                ),
                                modifier = Modifier.widthIn(min = 72.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                                ) {
                                    // The icon and label follow the playing flag, which the
                                    // completion and error listeners reset to false.
                                    Icon(
                                        if (playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                                        contentDescription = null, tint = Color(0xFFB7D7FF), modifier = Modifier.size(16.dp)
                                    )
                                    Text(if (playing) "暂停" else "语音", color = Color(0xFFB7D7FF))
                                }
                            }
                        }
                        // Maps the stored task to a display label, for example "translate" gives
                        // "翻译" and "" gives "说写".
                        Text(profileImeName(record.task), color = Color(0xFF98A6C4), fontSize = 12.sp)
                    }
                    if (!recognized.isNullOrEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        ClipboardField(value = recognized, copied = sourceCopied, onCopy = {
                            copyText(ctx, recognized); sourceCopied = true
                        })
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // The labels are both the button text and the task name, apart from the "翻译" mapping
            // in runTask.
            val tasks = listOf("整理", "翻译", "总结", "待办", "邮件")
            // weight(1f) on each button splits the row into equal widths; long labels are cut with
            // an ellipsis rather than wrapped.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                tasks.forEach { t ->
                    Button(
                        onClick = { runTask(t) },
                        enabled = !busy,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0x1A7CB2FF), contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
                        modifier = Modifier.weight(1f).height(28.dp)
                    ) { Text(t, color = Color(0xFFB7D7FF), fontSize = 11.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis) }
                }
            }
            RecordShareRow(ctx, record)
            // The card appears once a run starts and stays after it ends, while there is output or
            // an error; before the first run it is hidden.
            if (busy || output.isNotEmpty() || errorMessage != null) {
                Spacer(Modifier.height(12.dp))
                ContentCard {
                    Column(modifier = Modifier.padding(14.dp)) {
                        // During a run, value is empty and the error was cleared, so
                        // ClipboardField shows the placeholder and no copy button.
                        ClipboardField(
                            title = outputTask,
                            value = output, copied = outputCopied,
                            placeholder = if (busy) "正在处理…" else null,
                            error = errorMessage,
                            onCopy = { copyText(ctx, output); outputCopied = true }
                        )
                        // Saving is offered only for a finished, non-empty result.
                        if (!busy && output.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                // Each tap adds a separate record whose id and time are the
                                // current milliseconds. For outputTask "总结" and output "abc",
                                // savedText is "【总结】\nabc", and charCount is 8 because it counts
                                // the bracketed label and the newline.
                                TextButton(onClick = {
                                    val savedText = "【$outputTask】\n$output"
                                    val outRec = DictationRecord(
                                        id = System.currentTimeMillis().toString(),
                                        task = outputTask,
                                        occurredAt = System.currentTimeMillis(),
                                        recognizedText = record.recognizedText,
                                        outputText = savedText,
                                        durationSec = record.durationSec,
                                        charCount = savedText.length,
                                    )
                                    DictationRecordStore.add(ctx, outRec)
                                    outputSaved = true
                                }, contentPadding = PaddingValues(0.dp)) {
                                    Text("追加到记录", color = Color(0xFF98A6C4), fontSize = 12.sp)
                                }
                                // The badge stays until the next runTask resets outputSaved.
                                if (outputSaved) {
                                    Box(
                                        modifier = Modifier
                                            .background(IosGreen.copy(alpha = 0.14f), RoundedCornerShape(999.dp))
                                            .padding(horizontal = 8.dp, vertical = 2.dp)
                                    ) {
                                        Text("已追加", color = IosGreen, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Replaces the system clipboard's primary clip with plain text, using "流声" as the clip label.
 */
internal fun copyText(ctx: Context, text: String) {
    val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("流声", text))
}

/**
 * Used for both the "已追加" badge and the copied state in ClipboardField.
 */
private val IosGreen = Color(0xFF34C759)

/** 记录时间，如 05-24 09:30。 */
private fun formatIme(at: Long): String = java.text.SimpleDateFormat("MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(at))

/** 记录来源的说明：翻译或说写。 */
private fun profileImeName(task: String): String = when (task) {
    "translate", "翻译" -> "翻译"
    "dictate", "" -> "说写"
    else -> task
}

/** 深色内容卡。 */
@Composable
private fun ContentCard(content: @Composable () -> Unit) {
    // Fills the width and draws the rounded dark background behind whatever content is passed in.
    Box(Modifier.fillMaxWidth().background(Color(0xFF1C2333), RoundedCornerShape(14.dp))) { content() }
}

/** 一段可复制的文本：标题、正文（或占位 / 错误）与「复制」。 */
@Composable
private fun ClipboardField(
    value: String, copied: Boolean, onCopy: () -> Unit,
    title: String = "", placeholder: String? = null, error: String? = null,
) {
    // Header row: the optional title on the left and the copy button pushed to the right by the
    // weighted spacer.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (title.isNotEmpty()) Text(title, color = Color(0xFF98A6C4), fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // The copy button is hidden for an empty value, so nothing empty can be copied.
            if (value.isNotEmpty()) TextButton(onClick = onCopy, contentPadding = PaddingValues(0.dp)) {
                Text(if (copied) "已复制" else "复制", color = if (copied) IosGreen else Color(0xFFB7D7FF), fontSize = 12.sp)
            }
        }
        when {
            // The error takes priority: it is shown even when a value or placeholder is present.
            error != null -> Text(error, color = Color(0xFFFF6B6B), fontSize = 14.sp)
            // The placeholder appears only while the value is empty. Otherwise the value is shown
            // inside SelectionContainer so part of it can be selected.
            value.isEmpty() && placeholder != null -> Text(placeholder, color = Color(0xFF98A6C4), fontSize = 14.sp)
            else -> SelectionContainer { Text(value, color = Color.White, fontSize = 14.sp) }
        }
    }
}
