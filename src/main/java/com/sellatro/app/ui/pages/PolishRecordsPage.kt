/*
 * Loads every dictation record once from the store on the IO dispatcher and lists them under an
 * intro line and a totals line, or shows an empty hint. Each record gets a card that shows its
 * metadata, recognized text and output text. When a non-empty voice clip file exists for that
 * record's id, the card also offers play and stop. Each card owns at most one MediaPlayer. The
 * player is released when the user taps stop, when playback completes, when the lifecycle reaches
 * ON_STOP, or when the effect is disposed.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.padding
import com.sellatro.app.store.DictationRecordStore
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.ui.components.DSCard
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import com.sellatro.app.voice.AiRewriter
import com.sellatro.app.voice.VoiceClipStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 调试记录页：列出语音会话记录，每条显示原文与输出文本，有录音时可回放。
@Composable
fun PolishRecordsPage(onBack: () -> Unit) {
    val ctx = LocalContext.current
    var records by remember { mutableStateOf<List<DictationRecord>>(emptyList()) }
    // Keyed on Unit, so the load runs once per entry into composition. Until it finishes, records
    // is empty, so the empty hint is shown briefly even when records exist.
    LaunchedEffect(Unit) { records = withContext(Dispatchers.IO) { DictationRecordStore.all(ctx) } }

    PageScaffold(title = "调试记录", onBack = onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            contentPadding = PaddingValues(bottom = DSSpace.section),
        ) {
            item { RecordsIntro(records) }
            // Sits right after the intro and above the cards; it renders nothing while the list is
            // empty.
            item { RecordsFooter(records) }
            if (records.isEmpty()) item { NoRecordsHint() }
            // Keying by id keeps each card's remembered clip and player state attached to its
            // record; LazyColumn requires these ids to be unique.
            items(records, key = { it.id }) { r -> PolishRecordCard(r) }
        }
    }
}

@Composable
private fun PolishRecordCard(r: DictationRecord) {
    val ctx = LocalContext.current
    // Null when the file is missing or zero bytes, which hides the play control; it is looked up
    // again only when r.id changes.
    val clip = remember(r.id) { VoiceClipStore.clipFile(ctx, r.id).takeIf { it.isFile && it.length() > 0 } }
    // 页面进入后台（ON_STOP）或离开组合时释放播放器，避免录音在页面外继续播放。
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // If the lifecycle or record id changes, the old observer is removed and its player released
    // before a new observer is registered.
    DisposableEffect(lifecycle, r.id) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { player?.release(); player = null; playing = false }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); player?.release(); player = null }
    }
    // 时间戳只在 occurredAt 变化时重新格式化。
    val time = remember(r.occurredAt) { SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(Date(r.occurredAt)) }
    DSCard {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(DSSpace.xs)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$time · ${if (r.task == "translate") "翻译" else "说写"} · ${"%.1fs".format(r.durationSec)} · ${r.charCount} 字",
                    color = DS.secondaryLabel, fontSize = DSFont.caption,
                )
                if (clip != null) {
                    Box(Modifier.weight(1f))
                    Text(
                        if (playing) "■ 停止" else "▶ 播放",
                        color = DS.accent, fontSize = DSFont.caption,
                        modifier = Modifier.clickable {
                            // Stopping releases the player rather than pausing it, so the next
                            // play starts from the beginning with a fresh instance.
                            if (playing) { player?.release(); player = null; playing = false }
                            else {
                                // A fresh player is made per tap; if setting the source, preparing
                                // or starting throws, onFailure releases it and player stays null
                                // with playing false.
                                val p = MediaPlayer()
                                runCatching {
                                    p.setDataSource(clip.absolutePath)
                                    // On natural completion the finished player releases itself
                                    // and the state is cleared, so a later tap builds a new one.
                                    p.setOnCompletionListener { it.release(); player = null; playing = false }
                                    // prepare() is the blocking variant, so it runs on the main
                                    // thread inside the click handler before start().
                                    p.prepare(); p.start()
                                }.onSuccess { player = p; playing = true }
                                    .onFailure { p.release(); Toast.makeText(ctx, "录音播放失败，请重试", Toast.LENGTH_SHORT).show() }
                            }
                        },
                    )
                }
            }
            Text("语音原文（润色前）", color = DS.secondaryLabel, fontSize = DSFont.caption)
            SelectionContainer {
                Text(
                    r.recognizedText,
                    color = DS.label, fontSize = DSFont.body,
                )
            }
            // The output heading and body appear only when there is output text; the provider
            // label is appended only if polishProviderLabel returns a non-empty string.
            if (r.outputText.isNotEmpty()) {
                val modelLabel = AiRewriter.polishProviderLabel(r.polishProvider)
                Text(
                    "${if (r.task == "translate") "翻译后（已上屏）" else "润色后（已上屏）"}" +
                        (if (modelLabel.isEmpty()) "" else " · $modelLabel"),
                    color = DS.accent, fontSize = DSFont.caption,
                )
                SelectionContainer { AiMarkdownText(r.outputText) }
            }
        }
    }
}

/** 页首说明：共几条、从哪里来。 */
@Composable
private fun RecordsIntro(records: List<DictationRecord>) {
    // The count is the size of whatever list was loaded, so it reads 0 until the IO load
    // completes.
    Text(
        "最近 ${records.size} 条语音会话：语音原文、润色后文本与录音（开启「保存录音」时）。仅保存在本机。",
        color = DS.secondaryLabel, fontSize = DSFont.caption,
        modifier = Modifier.padding(horizontal = DSSpace.page, vertical = DSSpace.sm),
    )
}

/** 合计：条数、总时长与总字数。 */
@Composable
private fun RecordsFooter(records: List<DictationRecord>) {
    // The empty check keeps the totals line away, leaving the intro and NoRecordsHint as the only
    // lines.
    if (records.isEmpty()) return
    Text(
        "合计 ${"%.1f".format(records.sumOf { it.durationSec })} 秒 · ${records.sumOf { it.charCount }} 字",
        color = DS.secondaryLabel, fontSize = DSFont.caption,
        modifier = Modifier.padding(horizontal = DSSpace.page),
    )
}

@Composable
private fun NoRecordsHint() {
    Text("还没有记录", color = DS.secondaryLabel, fontSize = DSFont.row, modifier = Modifier.padding(DSSpace.page))
}

/** 输出文本：按行显示，去掉 Markdown 的粗体与标题记号。 */
@Composable
private fun AiMarkdownText(text: String) {
    Text(
        text.lines().joinToString("\n") { it.trimStart('#', ' ').replace("**", "") },
        color = DS.label, fontSize = DSFont.body,
    )
}
