/*
 * Matches hardware key events against the configured voice hotkey and fires the voice action. The
 * caller feeds each down and up through onDown and onUp, passing a fire callback. A lone modifier
 * hotkey is judged as a quick tap on the up. Any other hotkey fires on its first down and stays
 * blocked by consumedDown until that key's up. fire() runs the attached trigger; with none
 * attached it leaves pending set for attach to run once.
 */
package com.sellatro.app.ime

import android.view.KeyEvent
import com.sellatro.app.store.HardVoiceHotkeyPref

/**
 * 硬键盘语音热键匹配器。
 *
 * - 单个修饰键作为热键时，按下后在限定时间内抬起（单击）才触发，在 [onUp] 里判定。
 * - 其它热键（可带修饰键组合）在 [onDown] 里匹配，长按只触发一次。
 */
object HardVoiceKey {

    /**
     * Read on every event; while it is null, both onDown and onUp do nothing and return null.
     */
    @Volatile var hotkey: HardVoiceHotkeyPref.Hotkey? = null

    /**
     * 触发时还没有注册 trigger，等 [attach] 时补触发。
     */
    @Volatile var pending: Boolean = false
        private set

    /**
     * 注册触发回调；若有待触发的请求则立即执行一次。
     */
    fun attach(t: () -> Unit) {
        trigger = t
        // Repeated fires while nothing was attached collapse into this single run.
        if (pending) { pending = false; t() }
    }

    fun detach(t: () -> Unit) { if (trigger === t) trigger = null }

    /**
     * Leaves hotkey and trigger untouched.
     */
    fun reset() { consumedDown = false; tapArmed = false; pending = false }

    private var consumedDown = false
    private var tapArmed = false
    private var tapAt = 0L
    private const val TAP_MAX_MS = 600L

    /** 当前注册的触发回调。 */
    @Volatile private var trigger: (() -> Unit)? = null

    /** 是否为 Shift / Alt / Ctrl / Meta 修饰键。 */
    fun isModifier(code: Int): Boolean =
        code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT ||
            code == KeyEvent.KEYCODE_ALT_LEFT || code == KeyEvent.KEYCODE_ALT_RIGHT ||
            code == KeyEvent.KEYCODE_CTRL_LEFT || code == KeyEvent.KEYCODE_CTRL_RIGHT ||
            code == KeyEvent.KEYCODE_META_LEFT || code == KeyEvent.KEYCODE_META_RIGHT

    /**
     * A modifier code with no modifier flags counts as a lone-modifier hotkey, e.g. right Alt
     * alone. Ctrl plus A, or any code with a flag set, takes the combination path.
     */
    private fun single(h: HardVoiceHotkeyPref.Hotkey): Boolean =
        isModifier(h.code) && !h.ctrl && !h.alt && !h.shift && !h.meta

    /**
     * @return true = 吞掉事件；null = 不处理。
     */
    fun onDown(
        code: Int, ctrl: Boolean, alt: Boolean, shift: Boolean, meta: Boolean,
        repeat: Int, fire: () -> Unit,
    ): Boolean? {
        val h = hotkey ?: return null
        if (single(h)) {
            // 单个修饰键热键：首次按下时记下时间；按下其它键则取消单击判定。
            if (code == h.code && repeat == 0) {
                tapAt = System.currentTimeMillis(); tapArmed = true
            } else if (code != h.code) {
                // Any other key pressed in between disarms the tap; a repeat of the hotkey itself
                // changes nothing.
                tapArmed = false
            }
            return null  // 修饰键按下时不吞
        }
        // 组合热键：键码与修饰键状态都要一致
        if (code == h.code && ctrl == h.ctrl && alt == h.alt &&
            shift == h.shift && meta == h.meta
        ) {
            // 长按的重复 down 只吞不触发，抬起前只触发一次。
            if (repeat > 0) return true
            // Guards against a second first-press down that arrives before the up, so the action
            // fires once per press.
            if (consumedDown) return true
            consumedDown = true
            fire()
            return true
        }
        return null
    }

    fun onUp(code: Int, fire: () -> Unit): Boolean? {
        val h = hotkey ?: return null
        if (single(h)) {
            if (code == h.code && tapArmed) {
                tapArmed = false
                // The window is measured from the first down. For example, a down at 1000 ms and
                // an up at 1450 ms fires, while an up at 1700 ms does not; either way the tap is
                // disarmed.
                if (System.currentTimeMillis() - tapAt <= TAP_MAX_MS) {
                    // 单击修饰键：触发，但不吞这个 up 事件
                    fire(); return false
                }
            }
            return null
        }
        // Only the up of the hotkey's own key clears the once-per-press guard, and that up is
        // still not eaten because null is returned.
        if (code == h.code) consumedDown = false
        return null
    }

    /**
     * 已注册 trigger 时立即执行并返回 false；否则记为 pending 并返回 true。
     */
    fun fire(): Boolean {
        trigger?.let { it(); return false }
        pending = true
        return true
    }

    /**
     * 热键的显示文字，如 "Ctrl + Alt + A"。
     */
    fun label(h: HardVoiceHotkeyPref.Hotkey): String {
        // Modifiers always come in the order Ctrl, Alt, Shift, Win before the key; e.g. ctrl and
        // shift with F5 give "Ctrl + Shift + F5".
        val parts = mutableListOf<String>()
        if (h.ctrl) parts += "Ctrl"
        if (h.alt) parts += "Alt"
        if (h.shift) parts += "Shift"
        if (h.meta) parts += "Win"
        parts += keyName(h.code)
        return parts.joinToString(" + ")
    }

    fun keyName(code: Int): String = when {
        code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ->
            ('A' + (code - KeyEvent.KEYCODE_A)).toString()
        code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ->
            ('0' + (code - KeyEvent.KEYCODE_0)).toString()
        // Relies on the F1..F12 keycodes being consecutive, so KEYCODE_F5 gives offset 4 plus 1,
        // which is "F5"; letters and digits use the same offset scheme.
        code in KeyEvent.KEYCODE_F1..KeyEvent.KEYCODE_F12 ->
            "F${code - KeyEvent.KEYCODE_F1 + 1}"
        code == KeyEvent.KEYCODE_SPACE -> "空格"
        code == KeyEvent.KEYCODE_ENTER -> "Enter"
        code == KeyEvent.KEYCODE_TAB -> "Tab"
        code == KeyEvent.KEYCODE_ESCAPE -> "Esc"
        code == KeyEvent.KEYCODE_GRAVE -> "`"
        code == KeyEvent.KEYCODE_ALT_LEFT -> "左 Alt"
        code == KeyEvent.KEYCODE_ALT_RIGHT -> "右 Alt"
        code == KeyEvent.KEYCODE_CTRL_LEFT -> "左 Ctrl"
        code == KeyEvent.KEYCODE_CTRL_RIGHT -> "右 Ctrl"
        code == KeyEvent.KEYCODE_SHIFT_LEFT -> "左 Shift"
        code == KeyEvent.KEYCODE_SHIFT_RIGHT -> "右 Shift"
        code == KeyEvent.KEYCODE_META_LEFT -> "左 Win"
        code == KeyEvent.KEYCODE_META_RIGHT -> "右 Win"
        else -> "键 $code"
    }
}
