/*
 * Draws the pinyin or English key area and turns a held space bar into a dictation session. Each
 * time invoke runs, it reads the shared MutableState values for layout, language mode, split
 * letters and key height, then hands PinyinKeyboard callbacks that write back into that same
 * state. The space-hold path always runs in one order: start, then any number of slides, then
 * either commit or end. Start sets the flags and opens the voice session with the account token.
 * Slide records the zone, and commit or end clears spaceHolding before it cancels or finishes the
 * recording. Because each callback checks spaceHolding, only the first of commit or end takes
 * effect for a hold.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.QuickPhrase
import com.sellatro.app.voice.VState
import com.sellatro.app.voice.VoiceController

/** Key area of the keyboard panel, including the space-hold dictation gestures. */
internal class KeyboardContent(
    private val lettersSplitCapable: Boolean,
    private val viewport: KeyboardViewportGeometry.Height,
    private val pinyin: PinyinState,
    private val theme: KbTheme,
    private val onSwitchIme: () -> Unit,
    private val switchLayout: () -> Unit,
    private val voice: VoiceController,
    private val overlayUp: Boolean,
    private val ctx: Context,
    private val editorAction: Int,
    private val nineSplit: Boolean,
    private val editorEpoch: Int,
    private val pinyinLayout: MutableState<String>,
    private val mode: MutableState<VMode>,
    private val splitLetters: MutableState<Boolean>,
    private val editBusy: MutableState<Boolean>,
    private val spaceHolding: MutableState<Boolean>,
    private val quotaBlocked: MutableState<Boolean>,
    private val editingPhrase: MutableState<QuickPhrase?>,
    private val pickerReveal: MutableState<Boolean>,
    private val banner: MutableState<String>,
    private val spaceHoldSession: MutableState<Boolean>,
    private val holdSel: MutableState<String>,
    private val translating: MutableState<Boolean>,
    private val spaceHoldNote: MutableState<String>,
) {
    @Composable
    operator fun invoke(keysModifier: Modifier) {
                val layout = pinyinLayout.value
                val inEnglish = mode.value == VMode.EN
                // Split letters are used only when the layout can split and the user toggle is on;
                // either one being false gives unsplit keys.
                val splitLettersOn = lettersSplitCapable && splitLetters.value
                val keyHeightDp = viewport.keyHeightDp
                // Switching mode clears the pinyin buffer first, so half-composed input is not
                // carried into the other language.
                PinyinKeyboard(
                    pinyin = pinyin,
                    theme = theme,
                    useCustSky = layout,
                    inEnglish = inEnglish,
                    onSwitchIme = onSwitchIme,
                    onSwitchMode = {
                        pinyin.clear()
                        mode.value = if (mode.value == VMode.EN) VMode.PINYIN else VMode.EN
                    },
                    onSwitchPinyinLayout = switchLayout,
                    onMic = {},
                    onSpaceHoldStart = {
                        // Starts a dictation session only when nothing else is in progress;
                        // returns whether it started.
                        if (pinyin.buffer.isEmpty() && voice.currentState() == VState.IDLE
                            && !editBusy.value && !spaceHolding.value && !overlayUp && !quotaBlocked.value
                            && editingPhrase.value == null && !pickerReveal.value) {
                            // Stale banner and note text is cleared so the new session shows none
                            // of the previous one.
                            banner.value = ""
                            spaceHoldNote.value = ""
                            // spaceHolding gates the slide, end and commit callbacks, while
                            // spaceHoldSession is set here and not reset in this class.
                            spaceHolding.value = true
                            spaceHoldSession.value = true
                            // The "none" zone means the finger sits neither in the left nor the
                            // right slide zone.
                            holdSel.value = "none"
                            // The task is reset to dictate on every start, so a translate task set
                            // on a previous commit does not carry over.
                            voice.setTask("dictate")
                            translating.value = false
                            // The token is read from AccountStore on each start rather than
                            // cached.
                            voice.start(AccountStore.token(ctx))
                            true
                        } else false
                    },
                    onSpaceHoldEnd = {
                        if (spaceHolding.value) {
                            // Clearing spaceHolding first makes any later commit or slide for this
                            // hold a no-op.
                            spaceHolding.value = false; holdSel.value = "none"
                            // A recording is finished and kept, a session still idle is cancelled,
                            // and any other voice state is left alone.
                            if (voice.currentState() == VState.RECORDING) voice.finishRecording()
                            else if (voice.currentState() == VState.IDLE) voice.cancel()
                        }
                    },
                    onSpaceHoldSlide = { sel ->
                        if (spaceHolding.value) holdSel.value = sel
                    },
                    onSpaceHoldCommit = { sel, heldMs ->
                        if (spaceHolding.value) {
                            spaceHolding.value = false; holdSel.value = "none"
                            // The checks run in order, so the cancel zone wins over duration and
                            // duration wins over translate. For example, sel "right" with heldMs
                            // 200 is cancelled as too short and never translated.
                            if (sel == "left") {
                                // Cancel zone: discard the recording
                                voice.cancel(); spaceHoldNote.value = "已取消"
                            } else if (heldMs < 350L) {
                                // Too short to be dictation: discard it
                                voice.cancel(); spaceHoldNote.value = "说话时间太短"
                            } else if (sel == "right") {
                                // The task is switched before finishRecording so the finished
                                // audio is handled as a translation, and translating drives the
                                // busy label in SpaceHoldContent.
                                voice.setTask("translate"); translating.value = true; voice.finishRecording()
                            } else {
                                voice.finishRecording()
                            }
                        }
                    },
                    editorAction = editorAction,
                    modifier = keysModifier,
                    nineSplit = nineSplit,
                    splitLetters = splitLettersOn,
                    keyHeightDp = keyHeightDp,
                    editorEpoch = editorEpoch,
                )
    }
}
