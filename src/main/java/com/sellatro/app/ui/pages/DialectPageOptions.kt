/*
 * Renders one settings row per DialectPref option; tapping a row sets the shared mode state, which
 * drives every row's check mark, then persists the chosen key.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.sellatro.app.store.DialectPref
import com.sellatro.app.ui.components.DSDivider
import com.sellatro.app.ui.theme.DSSpace

/**
 * 方言选项列表 · 选中立即写入 DialectPref.
 */
@Composable
internal fun DialectPageOptions(ctx: Context, mode: MutableState<String>) {
    // Dividers go only between rows: index 0 skips it, so three options yield two dividers.
    DialectPref.OPTIONS.forEachIndexed { idx, opt ->
        if (idx > 0) DSDivider(DSSpace.lg)
        SettingsRow(
            label = opt.label,
            desc = opt.desc,
            // 整行可点:点击即切换方言.
            onClick = {
                mode.value = opt.key
                DialectPref.set(ctx, opt.key)
            },
            trailing = { DialectPageSelectedIcon(opt, mode) },
        )
    }
}
