/*
 * Renders one switch bound to bgContext. Flipping it updates that shared state first, so the
 * switch redraws at once, then persists the value through Experiments.setBackgroundContext.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.Experiments

// App-awareness (background context) switch.
internal class BackgroundContextSwitch(
    private val ctx: Context,
    private val bgContext: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
    run {
        AppleSwitch(
            checked = bgContext.value,
            onCheckedChange = remember(ctx) {
                { v: Boolean ->
                    bgContext.value = v
                    // The callback is remembered, so it is rebuilt only when ctx changes.
                    Experiments.setBackgroundContext(ctx, v)
                }
            },
            colors = accentSwitch(),
        )
    }
    }
}
