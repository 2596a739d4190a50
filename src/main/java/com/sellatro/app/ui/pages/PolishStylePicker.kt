/*
 * Renders a segmented picker of every style in PolishStyle.CYCLE. When styles are unlocked, a pick
 * converts the key back to a style, then writes it to state, PolishStylePref and the
 * modal-particle experiment, in that order.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sellatro.app.store.Experiments
import com.sellatro.app.store.PolishStyle
import com.sellatro.app.store.PolishStylePref

// 润色风格 picker, saved to PolishStylePref. While styles are locked, a selection only
// flags styleLocked instead of changing the style.
internal class PolishStylePicker(
    private val ctx: Context,
    private val polishStyle: MutableState<PolishStyle>,
    private val styleUnlocked: Boolean,
    private val styleLocked: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
    run {
        // Pairs each label with its key. The selection is matched by key, and onSelect gets a key
        // string back.
        val styleOpts = PolishStyle.CYCLE.map { it.label to it.key }
        SegmentedPicker(
            options = styleOpts,
            selected = polishStyle.value.key,
            onSelect = remember(ctx) {
                { key: String ->
                    if (styleUnlocked) {
                        val s = PolishStyle.of(key)
                        polishStyle.value = s
                        PolishStylePref.set(ctx, s)
                        // Keeps the strip-modal-particles flag in step with the chosen style,
                        // because stripModalFor derives the flag from s.
                        Experiments.setStripModalParticles(ctx, PolishStyle.stripModalFor(s))
                    } else {
                        styleLocked.value = true
                    }
                }
            },
        )
    }
    }
}
