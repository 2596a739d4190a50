package com.sellatro.app.ui.pages

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sellatro.app.store.PolishStyle

@Composable
internal fun AppleVoiceStyleContent(
    styleChoices: List<Pair<String, PolishStyle>>,
    ctx: android.content.Context,
    styleState: androidx.compose.runtime.MutableState<PolishStyle>,
    lockedState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val handleSelect = remember(ctx) {
        { label: String ->
            val newStyle = styleChoices.first { it.first == label }.second
            // Switching is locked (Entitlement.canSwitchPolishStyle) once entitlement has loaded
            // and the user is not Pro; before loading finishes, the pick goes through.
            lockedState.value = newStyle != styleState.value && !com.sellatro.app.store.Entitlement.canSwitchPolishStyle(
                com.sellatro.app.store.Entitlement.loaded(ctx), com.sellatro.app.store.Entitlement.isPro(ctx))
            // A locked pick leaves the shown style and the stored preference unchanged; only
            // lockedState reports it.
            if (!lockedState.value) {
                styleState.value = newStyle
                com.sellatro.app.store.PolishStylePref.set(ctx, newStyle)

                // Keep modal-particle stripping in step with the chosen style.
                com.sellatro.app.store.Experiments.setStripModalParticles(
                    ctx, com.sellatro.app.store.PolishStyle.stripModalFor(newStyle)
                )
            }
        }
    }
    // If the current style has no entry in styleChoices, its own label is shown instead.
    DropdownPicker(
        options = styleChoices.map { it.first },
        selected = styleChoices.firstOrNull { it.second == styleState.value }?.first ?: styleState.value.label,
        onSelect = handleSelect,
    )
}
