/*
 * Wraps AccountMenuRows in a DSCard for a lazy list item, passes layoutScale to both, and hands
 * onNavigate to the rows unchanged.
 */
package com.sellatro.app.ui.tabs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellatro.app.ui.AppRoute
import com.sellatro.app.ui.components.DSCard

@Composable
fun LazyItemScope.AccountMenuCard(layoutScale: Float, onNavigate: (AppRoute) -> Unit) {
    DSCard(Modifier, 0.dp, layoutScale = layoutScale) {
        AccountMenuRows(layoutScale, onNavigate)
    }
}
