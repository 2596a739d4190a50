/*
 * Draws the header and result area for a follow-up task's output, driven entirely by MutableState
 * holders the caller owns. The header label follows outputTaskState. Copy and save-as-new-record
 * links appear only when output exists and busyState is false. Below the header, an error message
 * takes precedence over the spinner, which takes precedence over the selectable result text.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.DictationRecord
import com.sellatro.app.store.DictationRecordStore
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSFont
import com.sellatro.app.ui.theme.DSSpace
import java.util.UUID

// Builds the output section (header with task label + copy/save, and the result text).
class RecordDetailOutputSection(
    private val context: Context,
    private val record: DictationRecord,
    private val outputTaskState: MutableState<String>,
    private val outputState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val copiedState: MutableState<Boolean>,
    private val savedState: MutableState<Boolean>,
    private val errorState: MutableState<String?>
) {

    @Composable
    fun invoke(scope: ColumnScope) {
        // Output header
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Only the exact value "translate" selects the first label; any other task value,
            // including an empty one, gets the second.
            Text(if (outputTaskState.value == "translate") "翻译结果" else "润色结果",
                color = DS.secondaryLabel, fontSize = DSFont.caption, fontWeight = FontWeight.SemiBold)
            Box(modifier = Modifier.weight(1f))
            // Keeps copy and save unavailable while the task is busy, even if some output has
            // already arrived.
            if (outputState.value.isNotEmpty() && !busyState.value) {
                // copiedState is set here but never cleared, so the label keeps its copied form
                // until the caller resets it.
                Text(if (copiedState.value) "已复制" else "复制",
                    modifier = Modifier.padding(end = DSSpace.md).clickable { copyText(context, outputState.value); copiedState.value = true },
                    color = DS.accent, fontSize = DSFont.caption)
                Text(if (savedState.value) "已保存" else "存为新记录",
                    modifier = Modifier.clickable(enabled = !savedState.value) {
                        // The new record takes the source record's outputText as its
                        // recognizedText and the current output as its outputText. It gets a
                        // random id, the current time and zero duration; charCount is the output
                        // length, e.g. 12 for a 12-character result.
                        DictationRecordStore.add(context, DictationRecord(
                            id = UUID.randomUUID().toString(), task = outputTaskState.value, occurredAt = System.currentTimeMillis(),
                            recognizedText = record.outputText, outputText = outputState.value, durationSec = 0.0, charCount = outputState.value.length))
                        savedState.value = true
                    }, color = if (savedState.value) DS.tertiaryLabel else DS.accent, fontSize = DSFont.caption)
            }
        }

        // Reading the state into a local val lets the null check smart-cast it to a non-null
        // String.
        val display = errorState.value
        when {
            display != null -> Text(display, modifier = Modifier.padding(top = DSSpace.sm), color = DS.accent, fontSize = DSFont.caption)
            // The spinner shows only while busy with no output yet. Text arriving during a busy
            // run is shown directly, and an empty, idle output with no error renders an empty
            // Text.
            outputState.value.isEmpty() && (busyState.value) -> CircularProgressIndicator(modifier = Modifier.padding(top = DSSpace.sm).size(20.dp), color = DS.accent, strokeWidth = 2.dp)
            else -> SelectionContainer { Text(outputState.value, modifier = Modifier.padding(top = DSSpace.sm), color = DS.label, fontSize = DSFont.row) }
        }
    }
}
