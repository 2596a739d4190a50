/*
 * Renders two text-processing experiment switches, one for stripping modal particles and one for
 * whole-background context. Each change updates the MutableState the caller owns, then saves it
 * through the matching Experiments setter. Initial values come from whatever the caller put in the
 * states.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.sellatro.app.store.Experiments
import com.sellatro.app.ui.components.DSDivider

internal class AppleExperimentsFlagsSection(
    private val ctx: Context,
    private val stripParticles: MutableState<Boolean>,
    private val wholeBackground: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        experimentRow("去语气词", stripParticles.value,
            onChange = { stripParticles.value = it; Experiments.setStripModalParticles(ctx, it) }
        )
        DSDivider(16.dp)
        experimentRow("整段背景上下文", wholeBackground.value,
            onChange = { wholeBackground.value = it; Experiments.setBackgroundContext(ctx, it) }
        )
    }
}
