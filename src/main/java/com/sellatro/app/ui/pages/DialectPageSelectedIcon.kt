/*
 * Draws a check icon on a dialect row only when the shared mode value equals that row's option
 * key, and otherwise draws nothing.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.sellatro.app.store.DialectPref
import com.sellatro.app.ui.theme.AppleIcon
import com.sellatro.app.ui.theme.DS
import com.sellatro.app.ui.theme.DSIcon

/** 当前方言行的选中标记. */
@Composable
internal fun DialectPageSelectedIcon(option: DialectPref.Option, mode: MutableState<String>) {
    // Reading mode.value during composition makes each row re-check when any click changes the
    // selection.
    if (mode.value == option.key) {
        AppleIcon(Icons.Outlined.CheckCircle, null, Modifier.size(DSIcon.inline), DS.accent)
    }
}
