/*
 * Draws an 18dp spinner in the theme's secondary label color while the busy flag is true, and
 * draws nothing otherwise.
 */
package com.sellatro.app.ui.pages

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellatro.app.ui.theme.DS

/**
 * busy is fixed for each instance, so callers build a new instance to reflect a change.
 */
internal class MembershipBusyIndicator(private val busy: Boolean) {
    @Composable
    operator fun invoke() {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = DS.secondaryLabel,
                strokeWidth = 2.dp,
            )
        }
    }
}
