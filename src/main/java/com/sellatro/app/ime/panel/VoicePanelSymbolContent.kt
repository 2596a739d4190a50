package com.sellatro.app.ime.panel

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sellatro.app.ime.KbTheme

// 符号扩展面板内容。
internal fun voicePanelSymbolContent(
    theme: KbTheme,
    tapFeedback: () -> Unit,
    onSymbol: (String) -> Unit
): @Composable AnimatedVisibilityScope.() -> Unit = {
    SymbolPanel(
        theme = theme,
        onPick = remember(tapFeedback, onSymbol) { { symbol: String -> tapFeedback(); onSymbol(symbol) } },
        onNewline = remember(tapFeedback, onSymbol) { { tapFeedback(); onSymbol("\n") } }
    )
}
