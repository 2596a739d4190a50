/*
 * Expands or collapses a clipboard row's actions by its key. The picking row is always cleared
 * first, and a second tap on the open row closes it.
 */
package com.sellatro.app.ime.panel

import androidx.compose.runtime.MutableState

/** 剪贴项：只展开/收起它的操作（同时只开一个）。 */
class ToggleOpenRowAction(
    private val tapFeedback: () -> Unit,
    private val key: String,
    private val pickingRow: MutableState<String>,
    private val openRow: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        tapFeedback()
        pickingRow.value = ""
        openRow.value = if (openRow.value == key) "" else key
    }
}
