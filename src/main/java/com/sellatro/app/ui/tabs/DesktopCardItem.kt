/*
 * Lazy list item that shows DesktopCard and, on dismiss, saves the flag in HomePrefs and sets the
 * shared desktopDismissed state, which the caller can read to hide the item.
 */
package com.sellatro.app.ui.tabs

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.HomePrefs

internal class DesktopCardItem(
    private val ctx: Context,
    private val desktopDismissed: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Persist the dismissal and hide the card for the current composition
        val onDismiss = remember(ctx) {
            {
                HomePrefs.setDesktopCardDismissed(ctx, true)
                desktopDismissed.value = true
            }
        }
        DesktopCard(onDismiss = onDismiss)
    }
}
