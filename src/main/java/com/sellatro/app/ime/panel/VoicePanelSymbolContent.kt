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
        // 「␣」「↵」两格代表空格与换行，上屏的是它们代表的字符。
        onPick = remember(tapFeedback, onSymbol) { { symbol: String -> tapFeedback(); onSymbol(when (symbol) { SYM_SPACE -> " "; SYM_ENTER -> "\n"; else -> symbol }) } },
        onNewline = remember(tapFeedback, onSymbol) { { tapFeedback(); onSymbol("\n") } }
    )
}
