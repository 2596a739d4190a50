/*
 * Routes hardware key events from the input method to whichever panel has attached itself as sink.
 * onDown sorts each down event: Shift is tracked on its own for single-tap detection, modifier
 * combinations and non-typing keys go back to the system, and typing keys go to the sink. Every
 * keycode whose down is eaten is remembered, so onUp eats the matching up too. While no sink is
 * attached, plain lowercase letters are queued and a panel is requested, and attach replays them.
 * The Compose state fields let the UI follow hardware typing, and the punctuation and digit
 * helpers translate keycodes for the sink.
 */
package com.sellatro.app.ime

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 硬件键盘按键分发：
 * - 打字键（字母、数字、小键盘、标点、空格、回车、删除、方向等）交给已注册的 [sink]；
 * - 带 Ctrl / Alt / Meta / Fn 的组合键不处理，交给系统；
 * - 单按 Shift（按下后无其他键）在抬起时通知 [HardKeySink.onShiftTap]。
 *
 * 吞掉 down 的 keyCode 记入 `consumed`，对应的 up 也一并吞掉。
 */
object HardKeyboard {

    @Volatile
    var sink: HardKeySink? = null
        private set

    /**
     * 检测到硬键盘打字时为 true。
     * Compose `mutableStateOf`，变化会触发读取它的界面重组。
     */
    var active by mutableStateOf(false)

    /**
     * 用户是否要求显示软键盘；敲下未按 Shift 且未开 CapsLock 的字母键时清零。
     */
    var softRequested by mutableStateOf(false)

    /**
     * 硬键标点输出半角（true，ASCII）还是全角（false，中文）形态。
     */
    var punctHalf by mutableStateOf(false)

    /**
     * 已经吞过 down 的 keyCode 集合，对应的 up 据此一并吞掉。
     */
    private val consumed = HashSet<Int>()

    /**
     * sink 未注册时收到的字母键，等 [attach] 时重放，避免首个字母丢失。
     */
    private val pending = ArrayDeque<Pending>()

    /** pending 最长等待时间（毫秒），超过就丢弃，不再重放。 */
    const val PENDING_MAX_MS = 2_000L

    /**
     * Letters are queued with shift and caps false because onDown only queues keys pressed without
     * Shift or CapsLock; at holds the uptime used for the age check in attach.
     */
    private data class Pending(val code: Int, val shift: Boolean, val caps: Boolean, val at: Long)

    fun attach(s: HardKeySink) {
        sink = s
        val now = SystemClock.uptimeMillis()
        /**
         * Replays in arrival order and empties the queue; entries older than PENDING_MAX_MS, e.g.
         * one queued at 1000 and replayed at 3500, are dropped. The sink's return value is
         * ignored, since the key was already marked consumed.
         */
        while (pending.isNotEmpty()) {
            val p = pending.removeFirst()
            if (now - p.at <= PENDING_MAX_MS) {
                s.onKey(p.code, p.shift, p.caps)
            }
        }
    }

    fun detach(s: HardKeySink) {
        // Identity check, so a panel that detaches late cannot clear a newer panel that has
        // already attached.
        if (sink === s) sink = null
    }

    /**
     * Clears the transient key state but keeps the sink and punctHalf.
     */
    fun reset() {
        active = false
        softRequested = false
        consumed.clear()
        pending.clear()
        shiftArmed = false
    }

    /** Shift 已单独按下、尚未出现其他按键。 */
    private var shiftArmed = false

    /**
     * 事件是否来自物理（非虚拟）的全字母键盘。
     */
    fun isPhysicalAlphabetic(event: KeyEvent): Boolean {
        // Falls back to looking the device up by id; if neither yields a device, the event is not
        // treated as physical.
        val dev = event.device ?: InputDevice.getDevice(event.deviceId) ?: return false
        if (dev.isVirtual) return false
        return dev.keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC
    }

    fun isTypingKey(code: Int): Boolean {
        // A..Z
        return code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z ||
            // 数字区 0..9
            code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
            // 小键盘 0..9 及其符号键
            code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN ||
            // , .
            code == KeyEvent.KEYCODE_PERIOD ||
            code == KeyEvent.KEYCODE_COMMA ||
            // - = [ ] \ ; ' ` /
            code == KeyEvent.KEYCODE_MINUS ||
            code == KeyEvent.KEYCODE_EQUALS ||
            code == KeyEvent.KEYCODE_LEFT_BRACKET ||
            code == KeyEvent.KEYCODE_RIGHT_BRACKET ||
            code == KeyEvent.KEYCODE_BACKSLASH ||
            code == KeyEvent.KEYCODE_SEMICOLON ||
            code == KeyEvent.KEYCODE_APOSTROPHE ||
            code == KeyEvent.KEYCODE_GRAVE ||
            code == KeyEvent.KEYCODE_SLASH ||
            // 空格、回车、退格、删除、Tab、Esc、方向键
            code == KeyEvent.KEYCODE_SPACE ||
            code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_DEL ||
            code == KeyEvent.KEYCODE_FORWARD_DEL ||
            code == KeyEvent.KEYCODE_TAB ||
            code == KeyEvent.KEYCODE_ESCAPE ||
            code == KeyEvent.KEYCODE_DPAD_UP ||
            code == KeyEvent.KEYCODE_DPAD_DOWN ||
            code == KeyEvent.KEYCODE_DPAD_LEFT ||
            code == KeyEvent.KEYCODE_DPAD_RIGHT ||
            // Page Up/Down + Home/End
            code == KeyEvent.KEYCODE_PAGE_UP ||
            code == KeyEvent.KEYCODE_PAGE_DOWN ||
            code == KeyEvent.KEYCODE_MOVE_HOME ||
            code == KeyEvent.KEYCODE_MOVE_END
    }

    private fun isShift(code: Int): Boolean =
        code == KeyEvent.KEYCODE_SHIFT_LEFT || code == KeyEvent.KEYCODE_SHIFT_RIGHT

    /**
     * true = 这个硬键事件被 HardKeyboard 吞掉，调用方应返回 true。
     *
     * bypass = true 时不处理打字键，Shift 也放行给系统。
     * requestPanel：sink 未注册时收到字母键，暂存到 pending 后调用，请求打开面板。
     */
    fun onDown(
        event: KeyEvent,
        bypass: Boolean,
        requestPanel: () -> Unit,
    ): Boolean {
        val code = event.keyCode
        if (isShift(code)) {
            // 首次按下且没有 Ctrl/Alt/Meta 组合时才记为单按 Shift。
            shiftArmed = event.repeatCount == 0 &&
                !event.isCtrlPressed && !event.isAltPressed && !event.isMetaPressed
            // Shift down is eaten unless bypass is set, so it reaches the system only in bypass
            // mode.
            return !bypass
        }
        // 任何非 Shift 键都取消单按 Shift 状态
        shiftArmed = false

        // 功能键（Ctrl/Alt/Meta/Fn）组合直接交给系统处理
        if (event.isCtrlPressed || event.isAltPressed || event.isMetaPressed || event.isFunctionPressed) return false
        if (bypass) return false
        if (!isTypingKey(code)) return false
        // 关闭 NumLock 时小键盘数字键作为方向/操作键，交给系统处理。
        if (code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 && !event.isNumLockOn) return false

        // Set for any typing key that gets this far, even if the sink later declines it.
        active = true

        val letter = code in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z
        if (letter && !event.isShiftPressed && !event.isCapsLockOn) softRequested = false

        val s = sink
        if (s == null) {
            // sink 未注册：小写字母键先暂存并请求打开面板，等 attach 时重放。
            if (letter && !event.isShiftPressed && !event.isCapsLockOn) {
                // Recorded in consumed so the matching up is eaten too, and returning true keeps
                // the down from reaching the editor while the panel opens.
                pending.addLast(Pending(code, false, false, SystemClock.uptimeMillis()))
                consumed.add(code)
                requestPanel()
                return true
            }
            return false
        }
        val eaten = s.onKey(code, event.isShiftPressed, event.isCapsLockOn)
        // Only eaten keys are recorded, so onUp lets through the up of any key the sink declined.
        if (eaten) consumed.add(code)
        return eaten
    }

    /** @return true = 吞掉这个 up 事件 */
    fun onUp(event: KeyEvent, bypass: Boolean): Boolean {
        val code = event.keyCode
        if (isShift(code)) {
            // A tap needs an armed Shift: a first press without Ctrl/Alt/Meta and no other key
            // down since. For example, Shift down, A down, Shift up gives no tap, because the A
            // down cleared shiftArmed.
            val tap = shiftArmed
            shiftArmed = false
            if (tap && !bypass) {
                // 单按 Shift
                active = true
                sink?.onShiftTap()
            }
            return !bypass
        }
        // 只吞 down 已被吞掉的键
        return consumed.remove(code)
    }

    /**
     * 全角标点；无对应时返回空串。
     */
    fun fullWidthPunct(code: Int, shift: Boolean): String {
        // Unshifted keys map to Chinese punctuation and shifted ones follow the shifted symbol of
        // the same key; e.g. comma gives "，" and Shift+comma gives "《". Shift+6 and Shift+minus
        // return two-character strings, so callers must not assume a single character.
        if (!shift) return when (code) {
            KeyEvent.KEYCODE_COMMA -> "，"
            KeyEvent.KEYCODE_PERIOD -> "。"
            KeyEvent.KEYCODE_SEMICOLON -> "；"
            KeyEvent.KEYCODE_LEFT_BRACKET -> "【"
            KeyEvent.KEYCODE_RIGHT_BRACKET -> "】"
            KeyEvent.KEYCODE_BACKSLASH -> "、"
            else -> ""
        }
        return when (code) {
            KeyEvent.KEYCODE_1 -> "！"
            KeyEvent.KEYCODE_9 -> "（"
            KeyEvent.KEYCODE_0 -> "）"
            KeyEvent.KEYCODE_COMMA -> "《"
            KeyEvent.KEYCODE_PERIOD -> "》"
            KeyEvent.KEYCODE_SLASH -> "？"
            KeyEvent.KEYCODE_6 -> "……"
            KeyEvent.KEYCODE_MINUS -> "——"
            KeyEvent.KEYCODE_SEMICOLON -> "："
            KeyEvent.KEYCODE_4 -> "￥"
            else -> ""
        }
    }

    /** 半角标点；无对应时返回空串。 */
    fun halfWidthPunct(code: Int, shift: Boolean): String {
        // Mirrors fullWidthPunct key for key but gives ASCII instead: comma gives "," and
        // Shift+comma gives "<". Keys missing from both tables, such as the apostrophe, give an
        // empty string in both.
        if (!shift) return when (code) {
            KeyEvent.KEYCODE_COMMA -> ","
            KeyEvent.KEYCODE_PERIOD -> "."
            KeyEvent.KEYCODE_SEMICOLON -> ";"
            KeyEvent.KEYCODE_LEFT_BRACKET -> "["
            KeyEvent.KEYCODE_RIGHT_BRACKET -> "]"
            KeyEvent.KEYCODE_BACKSLASH -> "\\"
            else -> ""
        }
        return when (code) {
            KeyEvent.KEYCODE_1 -> "!"
            KeyEvent.KEYCODE_9 -> "("
            KeyEvent.KEYCODE_0 -> ")"
            KeyEvent.KEYCODE_COMMA -> "<"
            KeyEvent.KEYCODE_PERIOD -> ">"
            KeyEvent.KEYCODE_SLASH -> "?"
            KeyEvent.KEYCODE_6 -> "^"     // Shift+6
            KeyEvent.KEYCODE_MINUS -> "_"
            KeyEvent.KEYCODE_SEMICOLON -> ":"
            KeyEvent.KEYCODE_4 -> "$"
            else -> ""
        }
    }

    /**
     * 数字键 / 小键盘数字键 → 0..9；其它返回 -1
     */
    fun digitOf(code: Int): Int = when {
        // Relies on KEYCODE_0..KEYCODE_9 being consecutive, so KEYCODE_7 minus KEYCODE_0 is 7;
        // NumLock is not checked here.
        code in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> code - KeyEvent.KEYCODE_0
        code in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9 -> code - KeyEvent.KEYCODE_NUMPAD_0
        else -> -1
    }
}
