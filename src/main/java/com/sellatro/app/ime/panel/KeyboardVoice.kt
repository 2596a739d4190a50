/*
 * Connects the voice controller to the keyboard's text field and holds the Compose state the voice
 * UI reads. attach installs callbacks that copy controller state into these states, send partial
 * text to a live preview, and send streamed deltas and the final text to a StreamInserter. Spoken
 * edit instructions go to edit, which rewrites text around the cursor when a network result
 * returns. banner, quotaBlocked, editBusy and spaceHoldSession come from the caller and are shared
 * with other UI. VoicePanel and SpaceHoldLayer call start, canStart and releaseHold. attach must
 * run before a session starts, or the controller's events reach no callback.
 */
package com.sellatro.app.ime.panel

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sellatro.app.MainActivity
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.pages.hasMicPermission
import com.sellatro.app.ui.theme.HarmonyKeyText
import com.sellatro.app.core.Haptics
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.store.HoldToTalkPref
import com.sellatro.app.store.TranslatePref
import com.sellatro.app.core.TextEditor
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.Entitlement
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.UsageStats
import com.sellatro.app.voice.FailureNotice
import com.sellatro.app.voice.RecentCommitContext
import com.sellatro.app.voice.VState
import com.sellatro.app.voice.VoiceController
import com.sellatro.app.voice.VoiceEditClient
import com.sellatro.app.voice.VoiceEditGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 改字时取光标所在段落的最大字数。 */
private const val EDIT_SPAN = 300

/**
 * 键盘里的语音：把控制器的回调接到输入框（实时预览、流式插入、上屏、改字、失败提示），
 * 并持有语音面板与空格长按浮层要读的状态。
 */
internal class KeyboardVoice(
    private val ctx: Context,
    val voice: VoiceController,
    private val scope: CoroutineScope,
    private val banner: MutableState<String>,
    private val quotaBlocked: MutableState<Boolean>,
    val editBusy: MutableState<Boolean>,
    private val spaceHoldSession: MutableState<Boolean>,
) {
    /**
     * Seeded from the controller's current state, so a panel built mid-session shows that state
     * before the first onState callback arrives.
     */
    val state = mutableStateOf(voice.currentState())
    val micReady = mutableStateOf(false)
    /**
     * The panel wave always has five bars, replaced by MicMeter.push on each level; holdBars stays
     * empty until the first level reaches the hold meter.
     */
    val bars = mutableStateOf(FloatArray(5))
    val holdBars = mutableStateOf(FloatArray(0))
    val breathing = mutableStateOf(true)
    val rescuing = mutableStateOf(false)
    val rescueNote = mutableStateOf("")
    val rescueDegraded = mutableStateOf(false)
    /**
     * Holds "none" or the side reported by onHoldSel while the panel mic is held; releaseHold only
     * tests for "left" and "right" and then resets it to "none".
     */
    val panelHoldSel = mutableStateOf("none")
    val pickerArmed = mutableStateOf(false)
    val editHolding = mutableStateOf(false)
    /**
     * A plain field, not state: the capsule reads it through a lambda each time it samples, so a
     * level change never triggers recomposition here.
     */
    var level = 0f
        private set
    private val meter = MicMeter()
    private val holdMeter = HoldWaveMeter()
    /**
     * beforeFirstInsert removes the preview before streamed text is written, so the preview is not
     * left in front of the streamed text; replace deletes the old text by its length and writes
     * the new text.
     */
    private val livePreview = VoiceLivePreview(scope)
    private val streamInserter = StreamInserter(
        scope,
        beforeFirstInsert = { livePreview.drop() },
        replace = { old, new -> TextEditor.replacePreviousText(old.length, new) },
        // 屏上已不是流式稿：不改屏，终稿放进剪贴板。
        onSalvage = { final, _ ->
            ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("流声", final))
            banner.value = "结果已复制到剪贴板"
        },
    )

    /**
     * Runs at construction, so canStart reflects the quota before any session has ended.
     */
    init { refreshQuota() }

    /** 额度是否已用完：本地用量对照当前套餐的周上限。 */
    fun refreshQuota() { quotaBlocked.value = UsageStats.isExhausted(ctx, Entitlement.tier(ctx)) }

    /** 装上回调；离开组合时由返回的 [VoiceDisposable] 卸下。 */
    fun attach(): VoiceDisposable {
        // On RECORDING, the preview is only enabled if the experiment flag is on and the task is
        // not "edit". On IDLE, all per-session UI state is reset and the quota is read again,
        // since the finished session may have used up the allowance.
        voice.onState = { s ->
            state.value = s
            // 改字指令不预览进输入框。
            if (s == VState.RECORDING) livePreview.begin(Experiments.voiceLivePreview(ctx) && voice.task != "edit")
            if (s == VState.IDLE) {
                livePreview.drop()
                micReady.value = false; rescuing.value = false; rescueDegraded.value = false
                meter.reset(); holdMeter.reset()
                spaceHoldSession.value = false
                refreshQuota()
            }
        }
        // The raw level is kept for the level lambda, and the same value feeds both meters, so the
        // panel and the space-hold overlay move together.
        voice.onLevel = { l ->
            level = l
            bars.value = meter.push(l); holdBars.value = holdMeter.push(l); breathing.value = meter.breathing
        }
        voice.onMicReady = { micReady.value = it }
        voice.onPreview = { livePreview.update(it) }
        voice.onStreamDelta = { streamInserter.push(it) }
        // The preview is dropped first, then the final text goes to the inserter, which either
        // replaces the streamed text or falls back to onSalvage.
        voice.onCommit = { livePreview.drop(); streamInserter.finish(it) }
        voice.onEditInstruction = { edit(it) }
        voice.onRescueState = { on, note -> rescuing.value = on; rescueNote.value = note }
        voice.onRescueDegraded = { rescueDegraded.value = true }
        voice.onLateRecoveryStashed = { banner.value = "网络中断，这段录音已保存，下次开录时补识别" }
        // Recovered text is inserted at the cursor directly, without the preview or the stream
        // inserter.
        voice.onLateRecovery = { TextEditor.insertText(it) }
        // QUOTA_EXCEEDED blocks further starts at once; the flag stays set until refreshQuota
        // reads usage again on the next IDLE.
        voice.onError = { code, msg ->
            livePreview.drop()
            banner.value = FailureNotice.of(code, msg)
            if (code == "QUOTA_EXCEEDED") quotaBlocked.value = true
        }
        // Gives the preview, inserter and controller to the disposable so it can tear them down.
        return VoiceDisposable(livePreview, streamInserter, voice)
    }

    /**
     * Clearing the banner first means an old message does not linger over a new session.
     */
    fun start(task: String) {
        banner.value = ""
        // The task is set before start, so the RECORDING callback already sees it; for example,
        // "edit" turns off the live preview.
        voice.setTask(task)
        voice.start(AccountStore.token(ctx))
    }

    /**
     * A start needs all three conditions: the controller is IDLE, the quota is not exhausted, and
     * no edit request is in flight.
     */
    fun canStart() = voice.currentState() == VState.IDLE && !quotaBlocked.value && !editBusy.value

    /** 按住说话松手：左滑取消，不足 350ms 作废，右滑翻译，否则收尾上屏；没录上的一律取消。 */
    fun releaseHold(sel: String?, heldMs: Long) {
        // The arc is reset before branching, so every path clears the side highlight.
        panelHoldSel.value = "none"
        when {
            // This branch is checked first, so a right slide on a too-short hold, or a release
            // after the controller has left RECORDING, still cancels and is never translated.
            sel == "left" || heldMs < SPACE_HOLD_MIN_COMMIT_MS || voice.currentState() != VState.RECORDING -> voice.cancel()
            // The task changes just before finishing, so the audio already recorded as dictation
            // is finished as a translation.
            sel == "right" -> { voice.setTask("translate"); voice.finishRecording() }
            else -> voice.finishRecording()
        }
    }

    /**
     * 口述的改写指令：改最近一次上屏且仍在光标前的语音稿，否则改光标所在段落；
     * 结果经 [VoiceEditGuard] 把关后按最小差分写回。
     */
    private fun edit(instruction: String) {
        // An instruction rejected here stops before any text is read or any request is sent.
        if (VoiceEditGuard.classifyInstruction(instruction) != VoiceEditGuard.OK) {
            banner.value = "没听清要怎么改，或这条指令不能执行"
            return
        }
        // At most EDIT_SPAN characters are read on each side of the cursor; the same before and
        // after snapshots are compared again once the request returns.
        val before = TextEditor.textBeforeCursor(EDIT_SPAN)
        val target = VoiceEditGuard.pickTarget(RecentCommitContext.recent(voice.hostBundle), before)
        val after = TextEditor.textAfterCursor(EDIT_SPAN)
        val para = VoiceEditGuard.pickCursorParagraph(before, after, EDIT_SPAN)
        // With no usable recent commit, the paragraph around the cursor (head before the cursor,
        // tail after it) becomes the text to rewrite.
        val original = target.ifEmpty { para.head + para.tail }
        // Blank text returns quietly: no banner is shown and editBusy is never set.
        if (original.isBlank()) return
        // Set before launch, so canStart is false for the whole time the request is out.
        editBusy.value = true
        scope.launch {
            // The network call runs on the IO dispatcher; the rest of the coroutine continues on
            // the scope's own dispatcher, where the text field is written.
            val r = withContext(Dispatchers.IO) { VoiceEditClient.edit(AccountStore.token(ctx), original, instruction) }
            editBusy.value = false
            val check = VoiceEditGuard.checkResult(original, instruction, r.text)
            if (!check.ok) {
                // A server error is shown as a failure notice; a result rejected without an error
                // shows the no-change message.
                banner.value = if (r.error.isNotEmpty()) FailureNotice.of(r.error) else "没有改动"
                return@launch
            }
            // 等待期间输入框内容或光标已变：不按旧位置改写。
            if (TextEditor.textBeforeCursor(EDIT_SPAN).toString() != before.toString() ||
                TextEditor.textAfterCursor(EDIT_SPAN).toString() != after.toString()) {
                // The snapshots are compared as strings because CharSequence instances are not
                // compared by content.
                banner.value = "输入框内容已变动，未作修改"
                return@launch
            }
            // Recent-commit path: minimalDiff gives how many characters to delete before the
            // cursor and what tail to insert, so only the changed end of the commit is rewritten.
            if (target.isNotEmpty()) {
                val d = VoiceEditGuard.minimalDiff(target, check.text)
                TextEditor.replacePreviousText(d.deleteCount, d.insertTail)
            } else {
                // Paragraph path: the text after the cursor is deleted first; this leaves the
                // cursor, and so the text before it, unchanged, so deleteBefore still counts from
                // the same position.
                val e = VoiceEditGuard.aroundCursorDiff(para.head, para.tail, check.text)
                TextEditor.deleteAfterCursor(e.deleteAfter)
                TextEditor.replacePreviousText(e.deleteBefore, e.insert)
            }
        }
    }
}

/**
 * 语音面板：话筒胶囊、改字键与删除键（[VoicePanelBoxContent]），上滑出的翻译弧与按住说话的侧弧，
 * 以及打开符号面板的 @ 键。没有麦克风权限时点话筒打开 App 的权限页（标记来自键盘，授权后可自动返回）。
 */
@Composable
internal fun VoicePanel(kv: KeyboardVoice, theme: KbTheme, heightDp: Float, pickerReveal: MutableState<Boolean>) {
    // LocalContext is used both for preferences and, when the mic permission is missing, to start
    // the app's permissions route; FLAG_ACTIVITY_NEW_TASK lets that start work from a context that
    // is not an activity.
    val ctx = LocalContext.current
    val s = kv.state.value
    // Read on each composition and passed to both the translate picker and the hold side arc, so
    // both show the same target.
    val target = TranslatePref.target(ctx)
    // These State holders keep the same identity across recompositions, so the edit key's
    // remembered pointer handler, keyed on them, is not rebuilt, yet it still calls the newest
    // lambdas.
    val startEdit = rememberUpdatedState { kv.start("edit") }
    // The edit key passes no side, so releasing it can only cancel or finish; it can never switch
    // to translate.
    val releaseEdit = rememberUpdatedState<(Long) -> Unit> { ms -> kv.releaseHold(null, ms) }
    // The symbols panel open flag lives only in this composition; the @ key toggles it and picking
    // a symbol closes it.
    val symbolsOpen = remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().height(heightDp.dp).testTag("voice-panel")) {
        BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
            // The content object is built and then invoked at once with the BoxWithConstraints
            // scope, so it can size the capsule from maxWidth; thinkProgress and micLift are fixed
            // at 0f here. Tap and translate check canStart here, while a hold passes canStart to
            // the capsule as canStartHold.
            VoicePanelBoxContent(
                theme = theme, state = s, bars = kv.bars.value, waveBreathing = kv.breathing.value,
                thinking = s == VState.THINKING, micReady = kv.micReady.value, thinkProgress = 0f,
                onMicTap = {
                    if (!hasMicPermission(ctx)) ctx.startActivity(Intent(ctx, MainActivity::class.java)
                        .putExtra(MainActivity.EXTRA_ROUTE, AppRoute.Permissions.path).putExtra(MainActivity.EXTRA_FROM_KEYBOARD, true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    else if (kv.canStart()) kv.start("dictate")
                },
                onBusyTap = { if (kv.voice.currentState() == VState.RECORDING) kv.voice.finishRecording() },
                onPickerChange = { show, armed -> pickerReveal.value = show; kv.pickerArmed.value = armed },
                onTranslate = { if (kv.canStart()) kv.start("translate") },
                tapFeedback = { Haptics.keyTap(ctx) }, holdToTalk = HoldToTalkPref.enabled(ctx),
                onHoldStart = { kv.start("dictate") }, canStartHold = kv::canStart,
                onHoldSel = { kv.panelHoldSel.value = it ?: "none" }, onHoldRelease = kv::releaseHold,
                level = { kv.level }, isBusy = s != VState.IDLE, rescuing = kv.rescuing.value,
                rescueNote = kv.rescueNote.value, rescueDegraded = kv.rescueDegraded.value, micLift = 0f,
                editHolding = kv.editHolding, startEdit = startEdit, releaseEdit = releaseEdit, editBusy = kv.editBusy.value,
                onDelete = { TextEditor.backspace() }, onClearSwipe = { TextEditor.clearAllCaptured() },
                onRestoreCleared = { TextEditor.restoreCleared() },
            )(this)
        }
        // The @ key is pinned to the bottom-left corner, at the edit key's size.
        CharKey(theme, "@", Modifier.align(Alignment.BottomStart).padding(16.dp).size(EDIT_KEY_W, EDIT_KEY_H), "voice-at") {
            symbolsOpen.value = !symbolsOpen.value
        }
        // 符号面板：点选即上屏并收起。
        AnimatedVisibility(symbolsOpen.value, Modifier.align(Alignment.Center).padding(16.dp).testTag("voice-symbols"),
            content = voicePanelSymbolContent(theme, { Haptics.keyTap(ctx) }) { TextEditor.insertText(it); symbolsOpen.value = false })
        // The picker is only composed while revealed; the side arc is always composed and gets the
        // current hold side.
        if (pickerReveal.value) TranslatePicker(theme, kv.pickerArmed.value, target)
        HoldSideArc(theme, kv.panelHoldSel.value, target)
    }
}

/** 空格长按听写的浮层：按住、识别优化中或留有提示时盖在键盘上（键盘仍在下面接着收手势）。 */
@Composable
internal fun BoxScope.SpaceHoldLayer(
    kv: KeyboardVoice, theme: KbTheme, spaceHolding: MutableState<Boolean>, spaceHoldSession: MutableState<Boolean>,
    holdSel: MutableState<String>, translating: MutableState<Boolean>, spaceHoldNote: MutableState<String>,
) {
    val ctx = LocalContext.current
    // For example, after a space-hold is released while the controller is THINKING, spaceHolding
    // is false but the session is still running, so the overlay stays up; the IDLE callback in
    // attach ends the session and lets it hide.
    val shown = spaceHolding.value || (spaceHoldSession.value && kv.state.value != VState.IDLE) || spaceHoldNote.value.isNotEmpty()
    AnimatedVisibility(shown, Modifier.matchParentSize().testTag("space-hold")) {
        // The first argument is true once the finger has lifted but the session is still running.
        SpaceHoldContent(!spaceHolding.value && spaceHoldSession.value, theme, null, holdSel, kv.holdBars, kv.breathing,
            translating, kv.micReady, kv.state, kv.rescueDegraded, kv.rescuing, spaceHoldNote).invoke(this)
        HoldSideArc(theme, holdSel.value, TranslatePref.target(ctx))
    }
}

/** 顶栏的语音部分：最近一次语音提示。 */
@Composable
internal fun VoiceTopItems(banner: MutableState<String>) {
    // A tap anywhere on the one-line banner clears it, which removes it from the top bar.
    if (banner.value.isNotEmpty()) HarmonyKeyText(banner.value, color = BRAND_RED, fontSize = 12.sp, maxLines = 1,
        modifier = Modifier.clickable { banner.value = "" }.padding(horizontal = 6.dp).testTag("voice-banner"))
}
