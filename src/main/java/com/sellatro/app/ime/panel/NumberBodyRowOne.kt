/*
 * Lays out one row inside a RowScope: a symbols key, one SymbolKey for each entry of SYM_EN_ROW3,
 * then a repeating backspace key, with every width scaled from thirdUnit.
 */
package com.sellatro.app.ime.panel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.sellatro.app.ime.KbTheme

@Composable
fun RowScope.NumberBodyRowOne(theme: KbTheme, thirdUnit: Float, onSymbols: () -> Unit, onBackspace: (Int) -> Unit, onSymbol: (String) -> Unit) {
    // Widths are thirdUnit multiples in dp; for example, thirdUnit 20 gives 26.4dp here and 24.6dp
    // for each symbol key.
    FuncKey(theme, Modifier.width((thirdUnit*1.32f).dp).testTag("key-sym"), onTap = onSymbols, content = { BarLabel(symbolsKeyLabel(theme)) })
    SYM_EN_ROW3.forEach { s -> SymbolKey(theme, s, Modifier.width((1.23f*thirdUnit).dp), onSymbol) }
    FuncKey(
        theme,
        Modifier.width((thirdUnit*1.32f).dp),
        onTap = remember(onBackspace) { { onBackspace(1) } },
        onLongTap = remember(onBackspace) { { onBackspace(1) } },
        longInitialDelayMs = { if (it == 0) 350L else DEL_REPEAT_MS },
        isRepeatable = true,
        content = { BarLabel(backspaceKeyLabel(theme)) },
    )
}
