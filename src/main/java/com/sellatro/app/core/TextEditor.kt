/*
 * Routes every text edit either to the bound Android InputConnection or, while a capture is
 * active, to an in-memory committed string plus a separate composing preview that is pushed to a
 * callback after each change. Callers bind a connection, feed selection updates through
 * onSelection, and then call the editing methods. Each editing method checks the capture buffer
 * first, so beginCapture redirects edits until endCapture. The edits counter is bumped by most
 * mutations and acts as a generation stamp. clearAllCaptured saves a snapshot that restoreCleared
 * can reinsert only while that stamp and the capture mode are unchanged.
 */
package com.sellatro.app.core

import android.icu.text.BreakIterator
import android.view.KeyEvent
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import kotlin.math.abs

/**
 * Text editing over the bound InputConnection, or over an in-memory capture buffer while a
 * capture is active.
 */
object TextEditor {

    /**
     * Methods copy this into a local before calling it, so a concurrent bind or unbind cannot null
     * it between the check and the call.
     */
    @Volatile
    private var ic: InputConnection? = null

    /**
     * Set by onSelection; backspace consumes it by committing empty text over the selection and
     * then resetting it.
     */
    @Volatile
    private var hasSelection = false

    @Volatile
    private var hasComposing = false

    /**
     * Generation stamp: canRestoreCleared compares it for equality, so any counted edit after a
     * clear voids the snapshot.
     */
    @Volatile
    var edits: Int = 0
        private set

    /**
     * Bumped by every deletion entry point, even when nothing is deleted; backspaceCaptured also
     * calls backspace on some paths, which counts once more.
     */
    var hostDeleteCount: Int = 0
        private set

    /**
     * Non-null means a capture is active; every editing method branches on this first.
     */
    private var captureBuf: String? = null
    // Composing text shown after the capture buffer while capturing, kept apart from the committed text.
    private var captureComposing: String = ""
    private var captureNotify: ((String) -> Unit)? = null

    fun isCapturing(): Boolean = captureBuf != null

    fun captureText(): String = captureBuf ?: ""

    // What the editor's live text should display: committed buffer plus any open composing region.
    fun captureDisplay(): String = (captureBuf ?: "") + captureComposing

    private fun emitCapture() {
        captureNotify?.invoke(captureDisplay())
    }

    /**
     * Replaces any running capture without notifying its callback, and reports the initial text at
     * once.
     */
    fun beginCapture(initial: String, onChange: (String) -> Unit) {
        captureBuf = initial
        captureComposing = ""
        captureNotify = onChange
        onChange(initial)
    }

    /**
     * Leaves any capture snapshot in place, but canRestoreCleared then fails because the capture
     * flag no longer matches.
     */
    fun endCapture() {
        captureBuf = null
        captureComposing = ""
        captureNotify = null
    }

    /**
     * connection is the identity hash of the InputConnection, or 0 for a capture anchor.
     */
    data class CursorAnchor(
        val before: String,
        val after: String,
        val start: Int?,
        val end: Int?,
        val connection: Int,
    )

    /**
     * editsAt holds the edits value right after the clear, which restoring requires to be
     * unchanged.
     */
    private class Cleared(
        val before: String,
        val after: String,
        val capture: Boolean,
        val editsAt: Int,
    )

    private var cleared: Cleared? = null

    /**
     * Resets the snapshot and flags for the new connection; unbind below keeps them.
     */
    fun bind(ic: InputConnection?) {
        this.ic = ic
        cleared = null
        hasSelection = false
        hasComposing = false
    }

    /**
     * Example: (3, 7) marks a selection, (5, 5) or any negative offset does not; omitting
     * composingStart clears hasComposing.
     */
    fun onSelection(start: Int, end: Int, composingStart: Int = -1) {
        hasSelection = start >= 0 && end >= 0 && start != end
        hasComposing = composingStart >= 0
    }

    fun hasComposing(): Boolean {
        return hasComposing
    }

    fun unbind() {
        ic = null
    }

    fun isBound(): Boolean = ic != null

    /**
     * While capturing, the cursor is taken as the end of the displayed text. Otherwise the result
     * is null on a non-empty selection, missing extracted text, a failed read or any exception;
     * the absolute offset is startOffset plus selectionStart, e.g. 100 + 5 = 105.
     */
    fun captureCursorAnchor(): CursorAnchor? {
        captureBuf?.let { return CursorAnchor(captureDisplay(), "", captureDisplay().length, captureDisplay().length, 0) }
        val connection = ic ?: return null
        return try {
            val extracted = ExtractedTextRequest().let { connection.getExtractedText(it, 0) }
            val selected = connection.getSelectedText(0)
            if (!selected.isNullOrEmpty()) return null
            if (extracted != null && extracted.selectionStart != extracted.selectionEnd) return null
            val before = connection.getTextBeforeCursor(4096, 0)?.toString() ?: return null
            val after = connection.getTextAfterCursor(4096, 0)?.toString() ?: return null
            val position = extracted?.takeIf { it.selectionStart >= 0 && it.selectionEnd >= 0 } ?: return null
            val start = position.startOffset + position.selectionStart
            val end = position.startOffset + position.selectionEnd
            CursorAnchor(before, after, start, end, System.identityHashCode(connection))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Uses data-class equality, so text on both sides, offsets and connection identity must all
     * match a freshly taken anchor.
     */
    fun matchesCursorAnchor(anchor: CursorAnchor?): Boolean {
        anchor ?: return false
        val fresh = captureCursorAnchor() ?: return false
        return fresh == anchor
    }

    /**
     * Empty text is a counted no-op. In capture, committing discards the composing preview instead
     * of folding it in.
     */
    fun insertText(text: String): Boolean {
        if (text.isEmpty()) return true
        edits++
        if (captureBuf != null) {
            captureBuf = captureBuf + text
            captureComposing = ""
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        return ic.commitText(text, 1)
    }

    // Live composing preview: replaces the in-progress composing region with `text`. An empty string
    // clears the composing region entirely.
    fun setComposing(text: String): Boolean {
        // Composing changes never bump edits, so they do not void a cleared snapshot.
        if (captureBuf != null) {
            captureComposing = text
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        if (text.isEmpty()) return clearComposing()
        return ic.setComposingText(text, 1)
    }

    // Drops the live composing region without committing anything.
    fun clearComposing(): Boolean {
        if (captureBuf != null) {
            captureComposing = ""
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        // Emptying the region removes its text before finishComposingText ends it; only the finish
        // result is returned.
        ic.setComposingText("", 1)
        return ic.finishComposingText()
    }

    fun backspace(times: Int = 1): Boolean {
        hostDeleteCount++
        edits++
        if (captureBuf != null) {
            // The composing preview is trimmed before the committed buffer.
            if (captureComposing.isNotEmpty()) {
                // Trims UTF-16 units, not code points; a count of 0 still removes one unit.
                captureComposing = captureComposing.dropLast(times.coerceAtLeast(1))
                emitCapture()
                return true
            }
            // The committed buffer loses whole code points through dropGraphemes.
            captureBuf = dropGraphemes(captureBuf!!, times)
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        // A selection is replaced by empty text and the flag is reset, so the next call deletes
        // normally until onSelection reports again.
        if (hasSelection) {
            hasSelection = false
            return ic.commitText("", 1)
        }
        // Reads 16 chars per requested step, capped at 1024; times = 3 reads up to 48.
        val before = ic.getTextBeforeCursor((times * 16).coerceAtMost(1024), 0)?.toString().orEmpty()
        // No readable text before the cursor: fall back to a code-point delete.
        if (before.isEmpty()) return ic.deleteSurroundingTextInCodePoints(times, 0)
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(before)
        var position = before.length
        // Steps back over grapheme boundaries, stopping early when the iterator returns a negative
        // index at the start.
        repeat(times) {
            val previous = iterator.preceding(position)
            if (previous < 0) return@repeat
            position = previous
        }
        // Example: before "ab👍" has length 4; one step gives preceding(4) = 2, so 2 units are
        // deleted.
        return ic.deleteSurroundingText((before.length - position).coerceAtLeast(1), 0)
    }

    /**
     * Returns the text removed by one backspace, or null when it cannot tell, such as a composing
     * preview, a selection or no readable text.
     */
    fun backspaceCaptured(): String? {
        hostDeleteCount++
        captureBuf?.let { buffer ->
            if (captureComposing.isEmpty() && buffer.isNotEmpty()) {
                // Computes the same one-code-point removal that backspace applies to the buffer,
                // so the suffix returned matches what was dropped.
                val next = dropGraphemes(buffer, 1)
                backspace()
                return buffer.substring(next.length)
            }
            backspace()
            return null
        }
        val ic = ic ?: return null
        if (hasSelection) {
            backspace()
            return null
        }
        val before = ic.getTextBeforeCursor(16, 0)?.toString().orEmpty()
        if (before.isEmpty()) {
            backspace()
            return null
        }
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(before)
        // Start of the last grapheme, clamped at 0.
        val start = iterator.preceding(before.length).coerceAtLeast(0)
        // Counted here because this path does not go through backspace.
        edits++
        ic.deleteSurroundingText(before.length - start, 0)
        return before.substring(start)
    }

    fun deleteBeforeCursor(n: Int): Boolean {
        hostDeleteCount++
        edits++
        if (captureBuf != null) {
            // Ignores the composing preview and drops UTF-16 units; negative counts delete
            // nothing.
            captureBuf = captureBuf!!.dropLast(n.coerceAtLeast(0))
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        return ic.deleteSurroundingText(n, 0)
    }

    fun clearAll(): Boolean {
        hostDeleteCount++
        edits++
        if (captureBuf != null) {
            captureBuf = ""
            captureComposing = ""
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        // Batched so the host sees one change: the selection is removed first, then at most 10000
        // chars on each side are deleted.
        ic.beginBatchEdit()
        try {
            ic.commitText("", 1)
            val beforeLen = ic.getTextBeforeCursor(10000, 0)?.length ?: 0
            val afterLen = ic.getTextAfterCursor(10000, 0)?.length ?: 0
            return ic.deleteSurroundingText(beforeLen, afterLen)
        } finally {
            ic.endBatchEdit()
        }
    }

    /**
     * Returns false when there is nothing to clear, so an empty field never overwrites an earlier
     * snapshot.
     */
    fun clearAllCaptured(): Boolean {
        hostDeleteCount++
        captureBuf?.let { buffer ->
            if (buffer.isEmpty() && captureComposing.isEmpty()) return false
            clearAll()
            // Only committed text is saved; the composing preview is lost. editsAt is read after
            // clearAll has bumped edits.
            cleared = Cleared(buffer, "", true, edits)
            return true
        }
        val ic = ic ?: return false
        val before = ic.getTextBeforeCursor(10000, 0)?.toString().orEmpty()
        val selected = ic.getSelectedText(0)?.toString().orEmpty()
        val after = ic.getTextAfterCursor(10000, 0)?.toString().orEmpty()
        if (before.isEmpty() && selected.isEmpty() && after.isEmpty()) return false
        if (!clearAll()) return false
        // The selection is joined to the before text, so a restore places the cursor after the old
        // selection.
        cleared = Cleared(before + selected, after, false, edits)
        return true
    }

    fun canRestoreCleared(): Boolean {
        val snapshot = cleared ?: return false
        // Example: a clear at edits 7 stores 7; one insert makes edits 8 and this returns false.
        return snapshot.editsAt == edits && snapshot.capture == (captureBuf != null)
    }

    fun restoreCleared(): Boolean {
        val snapshot = cleared ?: return false
        if (!canRestoreCleared()) return false
        if (snapshot.capture) {
            // A capture restore refuses a non-empty buffer and does not bump edits.
            if (captureBuf?.isNotEmpty() == true) return false
            cleared = null
            captureBuf = snapshot.before
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        // Restores only into a field that reads empty on both sides of the cursor.
        if (!ic.getTextBeforeCursor(1, 0).isNullOrEmpty() ||
            !ic.getTextAfterCursor(1, 0).isNullOrEmpty()
        ) {
            return false
        }
        cleared = null
        edits++
        ic.beginBatchEdit()
        try {
            ic.commitText(snapshot.before + snapshot.after, 1)
            if (snapshot.after.isNotEmpty()) {
                // commitText leaves the cursor after all inserted text; this moves it back between
                // the saved halves, whose offsets are absolute because the field was empty.
                ic.setSelection(snapshot.before.length, snapshot.before.length)
            }
        } finally {
            ic.endBatchEdit()
        }
        return true
    }

    fun replacePreviousText(deleteCount: Int, text: String): Boolean {
        hostDeleteCount++
        edits++
        if (captureBuf != null) {
            // Capture removes UTF-16 units from the committed text and discards the composing
            // preview.
            captureBuf = captureBuf!!.dropLast(deleteCount.coerceAtLeast(0)) + text
            captureComposing = ""
            emitCapture()
            return true
        }
        val ic = ic ?: return false
        // Batched so the delete and the insert reach the host as one change; a count of 0 or less
        // skips the delete.
        ic.beginBatchEdit()
        try {
            if (deleteCount > 0) ic.deleteSurroundingText(deleteCount, 0)
            return ic.commitText(text, 1)
        } finally {
            ic.endBatchEdit()
        }
    }

    fun textBeforeCursor(n: Int): String {
        // In capture the cursor is treated as sitting at the end of the displayed text, composing
        // included.
        if (captureBuf != null) return captureDisplay().takeLast(n)
        return ic?.getTextBeforeCursor(n, 0)?.toString().orEmpty()
    }

    fun textAfterCursor(n: Int): String {
        if (captureBuf != null) return ""
        return ic?.getTextAfterCursor(n, 0)?.toString().orEmpty()
    }

    /**
     * Null means no connection, or the host returned nothing. textBeforeCursor folds both cases to "".
     */
    fun textBeforeCursorOrNull(n: Int): String? {
        // Never null while capturing.
        if (captureBuf != null) return captureDisplay().takeLast(n)
        val ic = ic ?: return null
        return ic.getTextBeforeCursor(n, 0)?.toString()
    }

    fun textAfterCursorOrNull(n: Int): String? {
        if (captureBuf != null) return ""
        val ic = ic ?: return null
        return ic.getTextAfterCursor(n, 0)?.toString()
    }

    /**
     * In capture, or for n of 0 or less, this is a no-op that still returns true; edits is bumped
     * before the connection check.
     */
    fun deleteAfterCursor(n: Int): Boolean {
        hostDeleteCount++
        if (n > 0 && captureBuf == null) {
            edits++
            val ic = ic ?: return false
            return ic.deleteSurroundingText(0, n)
        }
        return true
    }

    fun getAllText(limit: Int = 2000): String {
        // Capture keeps the first limit chars; otherwise up to limit chars on each side plus the
        // selection are joined.
        if (captureBuf != null) return captureDisplay().take(limit)
        val ic = ic ?: return ""
        val before = ic.getTextBeforeCursor(limit, 0)?.toString().orEmpty()
        val selected = ic.getSelectedText(0)?.toString().orEmpty()
        val after = ic.getTextAfterCursor(limit, 0)?.toString().orEmpty()
        return before + selected + after
    }

    fun sendEnter(editorAction: Int): Boolean {
        // Returns false in capture rather than inserting a line break; newline does insert one.
        if (captureBuf != null) return false
        val ic = ic ?: return false
        edits++
        if (editorAction != 0) {
            // A non-zero action goes to the editor action; otherwise the key-up is sent only if
            // the key-down succeeded.
            return ic.performEditorAction(editorAction)
        }
        return ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            && ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    fun newline(): Boolean = insertText("\n")

    /**
     * Removes whole code points from the end, not grapheme clusters; "a👍" with times 1 goes from
     * end 3 to 1, giving "a".
     */
    private fun dropGraphemes(text: String, times: Int): String {
        if (text.isEmpty() || times <= 0) return text
        var end = text.length
        repeat(times) {
            if (end <= 0) return ""
            end = text.offsetByCodePoints(end, -1)
        }
        return text.take(end)
    }

    /**
     * Capture ignores movement. Each step sends one arrow key down and up; send results are
     * ignored, so -3 sends three left presses and returns true.
     */
    fun moveCursor(steps: Int): Boolean {
        if (captureBuf != null) return true
        val ic = ic ?: return false
        if (steps == 0) return true
        edits++
        val keyCode = if (steps < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        repeat(abs(steps)) {
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        }
        return true
    }
}
