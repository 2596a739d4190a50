/*
 * Shows a segmented picker over FORMAT_OPTIONS with the polishFormat string as the selection. A
 * pick updates that state, then saves the same string.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.LangVariantPref

// 输出格式 picker, saved through saveAccountPref with LangVariantPref as the local write.
internal class PolishFormatPicker(
    private val ctx: Context,
    private val polishFormat: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
    run {
        // Swaps each pair's elements so they follow the same label-then-value order that the style
        // picker builds from PolishStyle.
        val fmtOpts = FORMAT_OPTIONS.map { it.second to it.first }
        SegmentedPicker(
            options = fmtOpts,
            selected = polishFormat.value,
            onSelect = remember(ctx) {
                { v: String ->
                    polishFormat.value = v
                    saveAccountPref(ctx, "polishFormat", v) { LangVariantPref.setFormat(ctx, v) }
                }
            },
        )
    }
    }
}
