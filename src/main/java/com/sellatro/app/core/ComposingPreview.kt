/*
 * Shows an in-progress preview string either as a system composing span or as plain inserted text
 * tracked in ledger. In plain mode each update deletes only the differing tail and inserts the new
 * suffix. Deletion happens only after the text before the cursor is checked to equal ledger.
 */
package com.sellatro.app.core

object ComposingPreview {

    /** true：走系统 composing 划线；false：以普通文本插入并自行维护。 */
    @Volatile
    var underline: Boolean = true
        set(value) {
            // discard runs before field changes, so the preview is cleared through the same mode
            // that created it.
            if (field != value) {
                discard()
                field = value
            }
        }

    /** 当前预览片段的镜像（非 underline 路径维护）。 */
    private var ledger: String = ""

    fun set(text: String) {
        if (text.isEmpty()) {
            discard()
            return
        }
        if (underline) {
            TextEditor.setComposing(text)
        } else {
            setPlain(text)
        }
    }

    fun discard() {
        if (underline) {
            TextEditor.clearComposing()
        } else {
            removePlain()
        }
    }

    fun clearBeforeCommit() = discard()

    /** 若 textBefore 以当前预览结尾，则去掉这段预览。 */
    fun stripFrom(textBefore: String, currentPreview: String): String {
        // An empty preview leaves textBefore unchanged.
        return if (currentPreview.isNotEmpty() && textBefore.endsWith(currentPreview)) {
            textBefore.dropLast(currentPreview.length)
        } else {
            textBefore
        }
    }

    private fun setPlain(text: String) {
        if (text == ledger) return
        // Example: ledger "hello" and text "help" give common 3 and stale 2, so two chars are
        // deleted and "p" is inserted.
        val common = commonPrefixLength(ledger, text)
        val stale = ledger.length - common
        if (stale > 0 && !deleteTail(stale)) {
            // 预览已不可信 → 不删旧文本，直接插入整段，绝不误删正文
            ledger = ""
            TextEditor.insertText(text)
            ledger = text
            return
        }
        if (text.length > common) TextEditor.insertText(text.substring(common))
        ledger = text
    }

    private fun removePlain() {
        if (ledger.isEmpty()) return
        // The delete result is ignored; ledger is cleared either way.
        deleteTail(ledger.length)
        ledger = ""
    }

    private fun deleteTail(n: Int): Boolean {
        if (n <= 0) return true
        if (!ledgerTrusted()) return false
        TextEditor.deleteBeforeCursor(n)
        return true
    }

    /** 编辑器中对应位置的文本是否与 ledger 一致（证明可安全 deleteBeforeCursor） */
    private fun ledgerTrusted(): Boolean {
        if (ledger.isEmpty()) return false
        return TextEditor.textBeforeCursor(ledger.length) == ledger
    }

    private fun commonPrefixLength(a: String, b: String): Int {
        val n = minOf(a.length, b.length)
        var i = 0
        while (i < n && a[i] == b[i]) i++
        return i
    }

    // ---- 测试钩子 ----

    internal fun ledgerForTest(): String = ledger

    internal fun resetForTest() {
        ledger = ""
        underline = true
    }
}
