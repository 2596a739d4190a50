package com.sellatro.app.ime.panel

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.MutableState
import com.sellatro.app.core.TextEditor
import com.sellatro.app.ime.HardKeySink
import com.sellatro.app.ime.HardKeyboard
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.QuickPhrase
import com.sellatro.app.voice.VState
import com.sellatro.app.voice.VoiceController

/**
 * Routes hardware keys into 26-key pinyin; returning false lets the key pass to the editor
 * unchanged.
 */
internal class KeyboardPanelHardSink(
    private val voice: VoiceController,
    private val ctx: Context,
    private val pinyin: PinyinState,
    private val heightAdjustingState: MutableState<Boolean>,
    private val editingPhraseState: MutableState<QuickPhrase?>,
    private val modeState: MutableState<VMode>,
    private val pinyinLayoutState: MutableState<String>,
    private val phrasesOpenState: MutableState<Boolean>,
    private val finderOpenState: MutableState<Boolean>
) : HardKeySink {
    /** A digit key just went to the editor unconsumed → a following , or . goes there as well. */
    var afterDigit = false

    override fun onKey(code: Int, shift: Boolean, caps: Boolean): Boolean {
        // Ignore hardware keys while the height handle is being dragged, while a phrase
        // is being edited, and in English mode.
        if (heightAdjustingState.value || editingPhraseState.value != null || modeState.value == VMode.EN) return false
        // A plain letter switches to 26-key pinyin, unless voice input is busy.
        if (code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z && !shift && !caps &&
            (modeState.value != VMode.PINYIN || pinyinLayoutState.value != "26" || phrasesOpenState.value)
        ) {
            // While voice input is busy, the letter passes through and no mode or layout switch
            // happens.
            if (voice.currentState() != VState.IDLE) return false
            if (pinyinLayoutState.value != "26") {
                pinyinLayoutState.value = "26"
                // Saves the layout choice so the switch to 26 keys persists.
                PinyinLayoutPref.set(ctx, "26")
            }
            phrasesOpenState.value = false
            finderOpenState.value = false
            modeState.value = VMode.PINYIN
        }
        if (modeState.value != VMode.PINYIN || pinyinLayoutState.value != "26") return false
        // Forces Chinese 26-key layout state before every key, so each key is handled against that
        // layout.
        pinyin.englishMode = false
        pinyin.switchPictureLayout("26", false)
        pinyin.switchLayout(false)
        val consumed = hardKeyZh(code, shift, caps, afterDigit)
        // Set only when an unshifted digit passed through unconsumed. For example, a 3 typed with
        // nothing composing lets a following period reach the editor.
        afterDigit = !consumed && !shift && HardKeyboard.digitOf(code) >= 0
        return consumed
    }

    /**
     * Handles a hardware key in 26-key pinyin. Returns true when the key was consumed.
     */
    private fun hardKeyZh(code: Int, shift: Boolean, caps: Boolean, afterDigit: Boolean): Boolean {
        val composing = pinyin.typing

        // Letters: plain ones go into the composition. With Shift or Caps the composition
        // is committed and the letter inserted literally (upper case when exactly one of
        // them is on); with nothing composing the key goes to the editor.
        if (code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
            // Key codes A to Z are contiguous, so the offset gives the letter, e.g. KEYCODE_C
            // yields 'c'.
            val literal = 'a' + (code - KeyEvent.KEYCODE_A)
            if (!shift && !caps) {
                pinyin.append(literal)
                return true
            }
            if (!composing) return false
            pinyin.commitRaw()
            val up = if (shift != caps) literal.uppercaseChar() else literal
            TextEditor.insertText(up.toString())
            return true
        }

        // A comma or period right after a digit passes through to the editor.
        if (!composing && afterDigit && !shift &&
            (code == KeyEvent.KEYCODE_PERIOD || code == KeyEvent.KEYCODE_COMMA)
        ) return false

        val half = HardKeyboard.punctHalf
        val p = if (half) {
            HardKeyboard.halfWidthPunct(code, shift)
        } else {
            HardKeyboard.fullWidthPunct(code, shift)
        }
        if (p.isNotEmpty()) {
            // Half-width punctuation outside a composition goes to the editor as typed.
            if (half && !composing) {
                // Associations are dismissed so they don't linger beside the editor's own
                // punctuation.
                if (pinyin.assocShown) pinyin.dismissAssociations()
                return false
            }
            pinyin.insertRaw(p)
            return true
        }
        // With nothing composing, every remaining key belongs to the editor.
        if (!composing) return false

        when (code) {
            KeyEvent.KEYCODE_SPACE -> { pinyin.commitFirstOrSpace(); return true }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> { pinyin.commitRaw(); return true }
            KeyEvent.KEYCODE_DEL -> { pinyin.backspace(); return true }
            KeyEvent.KEYCODE_ESCAPE -> { pinyin.clear(); return true }
        }

        // Plain 1-9 picks the 1-indexed candidate; other typing keys are swallowed.
        val digit = if (shift) -1 else HardKeyboard.digitOf(code)
        // Digit 0 picks nothing here; 1 picks index 0.
        if (digit >= 1) {
            pinyin.commitNthWhenReady(digit - 1)
            return true
        }
        // Typing keys are swallowed mid-composition so stray characters don't split the pinyin.
        return HardKeyboard.isTypingKey(code)
    }

    /**
     * Toggles between English and pinyin; pending pinyin is committed first so the toggle keeps
     * it.
     */
    override fun onShiftTap() {
        if (heightAdjustingState.value || editingPhraseState.value != null) return
        if (pinyin.typing) pinyin.commitRaw()
        modeState.value = if (modeState.value == VMode.EN) VMode.PINYIN else VMode.EN
        phrasesOpenState.value = false
    }
}
