/*
 * Draws the input settings group as three IndexRow entries inside the caller's ColumnScope. Each
 * row passes its own fixed AppRoute to onNavigate. The voice and keyboard rows also show labels
 * taken from preferences stored under ctx.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PostAdd
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.PinyinLayoutPref
import com.sellatro.app.store.PolishStylePref
import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSDivider

// 输入：语音输入 / 键盘 / 快捷输入
internal class AppleSettingsInputSection(
    private val ctx: Context,
    private val onNavigate: (AppRoute) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // The style is read during composition without remember, so each recomposition shows the
        // current label.
        val polish = PolishStylePref.get(ctx).label
        IndexRow(Icons.Outlined.GraphicEq, "语音输入", polish) { onNavigate(AppRoute.VoicePolish) }
        DSDivider(52.dp)
        IndexRow(Icons.Outlined.Keyboard, "键盘", PinyinLayoutPref.label(PinyinLayoutPref.get(ctx))) { onNavigate(AppRoute.InputKeyboard) }
        DSDivider(52.dp)
        // Only this row has no value text, and a divider comes between rows but not after the last
        // one.
        IndexRow(Icons.Outlined.PostAdd, "快捷输入") { onNavigate(AppRoute.QuickPhrases) }
    }
}
