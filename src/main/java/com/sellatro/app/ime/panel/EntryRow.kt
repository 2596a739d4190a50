/*
 * Lays out the three actions of an expanded clipboard entry: save as phrase, pick segments, and
 * delete. Each action object is kept across recompositions and rebuilt only when its remember keys
 * change.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.ime.KbTheme
import com.sellatro.app.store.QuickPhrase

/** 剪贴项的展开操作区(存为常用语·选词·删除)。 */
@Composable
fun RowScope.EntryRow(
    theme: KbTheme,
    tapFeedback: () -> Unit,
    ctx: Context,
    text: String,
    key: String,
    idx: Int,
    phrases: MutableState<List<QuickPhrase>>,
    toast: MutableState<String>,
    lastToast: MutableState<String>,
    toastRevision: MutableState<Int>,
    openRow: MutableState<String>,
    pickingRow: MutableState<String>,
    clips: MutableState<List<String>>,
) {
    // Only the plain inputs are keys. The MutableState holders are stored by reference, so a kept
    // action still reads their current values through them.
    val saveAsPhrase = remember(tapFeedback, ctx, text) {
        SaveAsPhraseAction(tapFeedback, text, ctx, phrases, toast, lastToast, toastRevision,
            openRow, pickingRow)
    }
    RowAction(theme, "存为常用语", onClick = saveAsPhrase)
    val pickSegment = remember(tapFeedback, text, key) {
        PickSegmentAction(tapFeedback, text, key, toast, lastToast, toastRevision, pickingRow)
    }
    RowAction(theme, "选词", onClick = pickSegment)
    // This action is keyed on idx. If entries shift and this row's position changes, a new action
    // is built with the new position.
    val deleteClip = remember(tapFeedback, idx, ctx) {
        DeleteClipAction(tapFeedback, idx, ctx, clips, openRow, pickingRow)
    }
    RowAction(theme, "删除", true, deleteClip)
}
