/*
 * Translates an editor's raw EditorInfo bit fields into the few facts the IME acts on: the
 * enter-key action, whether the field is Latin or number oriented, a "chat" or "command" scene
 * label, and whether it is a password field. Each function is stateless and masks out the class
 * and variation bits on its own, so they can be called in any order on the same inputType.
 */
package com.sellatro.app.ime

import android.view.inputmethod.EditorInfo

/**
 * 把编辑框的原始 inputType / imeOptions，翻译成 IME 关心的几条信息。
 */
object EditorTraits {
    /**
     * These two strings are the only values sceneModeOf returns, so callers comparing its result
     * must use exactly these spellings.
     */
    private const val CHAT = "chat"
    private const val COMMAND = "command"

    /**
     * @param imeOptions  原始 imeOptions，会被掩码成 IME_ACTION_*
     * @return 对应 EditorInfo.IME_ACTION_xxx；未指定时为 IME_ACTION_UNSPECIFIED
     */
    fun actionOf(imeOptions: Int): Int {
        // 带 IME_FLAG_NO_ENTER_ACTION 时按未指定 action 处理
        if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return EditorInfo.IME_ACTION_UNSPECIFIED
        // Masking keeps only the action bits, so flag bits such as IME_FLAG_NO_EXTRACT_UI never
        // reach the caller; e.g. IME_ACTION_SEARCH combined with that flag yields
        // IME_ACTION_SEARCH.
        val a = imeOptions and EditorInfo.IME_MASK_ACTION
        // IME_ACTION_UNSPECIFIED 与 IME_ACTION_NONE 都等同 "editor 没指定"。
        return when (a) {
            EditorInfo.IME_ACTION_UNSPECIFIED, EditorInfo.IME_ACTION_NONE -> EditorInfo.IME_ACTION_UNSPECIFIED
            else -> a
        }
    }

    /**
     * 以英文 / 数字为主的编辑框（URL、邮箱、密码、数字、电话）。
     */
    fun latinOnly(inputType: Int): Boolean {
        return when (inputType and EditorInfo.TYPE_MASK_CLASS) {
            // Variations are compared only once the class is known to be text, because the same
            // variation bits can mean something else in other classes.
            EditorInfo.TYPE_CLASS_TEXT -> when (inputType and EditorInfo.TYPE_MASK_VARIATION) {
                EditorInfo.TYPE_TEXT_VARIATION_URI,
                EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> true
                else -> false
            }
            EditorInfo.TYPE_CLASS_NUMBER,
            EditorInfo.TYPE_CLASS_PHONE -> true
            else -> false
        }
    }

    /**
     * 场景分类："command" = 命令式输入（密码、URL、邮箱、数字、电话、日期等）；
     * "chat" = 其余普通文本。
     */
    fun sceneModeOf(inputType: Int): String = when (inputType and EditorInfo.TYPE_MASK_CLASS) {
        // The no-suggestions flag is tested before the variation, so even a plain text field
        // becomes command when it is set; unlike latinOnly, datetime fields below also count as
        // command.
        EditorInfo.TYPE_CLASS_TEXT -> when {
            // TEXT_FLAG_NO_SUGGESTIONS：编辑框明确不要候选，整体归入 COMMAND。
            inputType and EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS != 0 ->
                COMMAND
            else -> when (inputType and EditorInfo.TYPE_MASK_VARIATION) {
                // URL、邮箱、各类密码编辑框归入 COMMAND。
                EditorInfo.TYPE_TEXT_VARIATION_URI,
                EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD -> COMMAND
                else -> CHAT
            }
        }
        // 数字 / 电话 / 日期类编辑框统一归入 COMMAND。
        EditorInfo.TYPE_CLASS_NUMBER,
        EditorInfo.TYPE_CLASS_PHONE,
        EditorInfo.TYPE_CLASS_DATETIME -> COMMAND
        else -> CHAT
    }

    /**
     * 是否密码字段（文本密码、可见密码、网页密码、数字密码）。
     */
    fun isPassword(inputType: Int): Boolean {
        val cls = inputType and EditorInfo.TYPE_MASK_CLASS
        val v = inputType and EditorInfo.TYPE_MASK_VARIATION
        return when (cls) {
            EditorInfo.TYPE_CLASS_TEXT -> when (v) {
                EditorInfo.TYPE_TEXT_VARIATION_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD -> true
                else -> false
            }
            // Within the number class only the number password variation counts, so a plain number
            // field returns false.
            EditorInfo.TYPE_CLASS_NUMBER -> v == EditorInfo.TYPE_NUMBER_VARIATION_PASSWORD
            else -> false
        }
    }
}
