/*
 * Plays tap feedback first, then calls openPhrasesManage with the context and both the open-row
 * and picking-row states.
 */
package com.sellatro.app.ime.panel

import android.content.Context
import androidx.compose.runtime.MutableState

/** 打开常用语管理。 */
class OpenPhrasesManageAction(
    private val tapFeedback: () -> Unit,
    private val ctx: Context,
    private val openRow: MutableState<String>,
    private val pickingRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        openPhrasesManage(ctx, openRow, pickingRow)
    }
}
