package com.sellatro.app.ime.panel

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref

/**
 * Epoch is the press revision; a newer press changes revisionNow and cancels this reveal.
 */
internal suspend fun micCapsuleReveal(
    busyNow: State<Boolean>,
    revisionNow: State<Long>,
    epoch: Long,
    revealed: Ref.BooleanRef,
    armed: Ref.BooleanRef,
    feedbackState: State<() -> Unit>,
    pickerState: State<(Boolean, Boolean) -> Unit>,
) {
    delay(350L)
    // Reveal only if nothing started and no newer press arrived during the wait.
    if (busyNow.value || revisionNow.value != epoch) return
    // Marks revealed and disarms before the feedback fires and the picker opens.
    revealed.element = true
    armed.element = false
    feedbackState.value.invoke()
    pickerState.value.invoke(true, false)
}

/**
 * The same timed reveal for the mic capsule's press: after 350 ms, unless a dictation started, a
 * newer press came or the drag already revealed the arc, reveal it and show the picker with the
 * current selection.
 */
internal suspend fun micCapsuleArcTimer(
    busyNow: State<Boolean>,
    revisionNow: State<Long>,
    epoch: Long,
    isRevealed: () -> Boolean,
    onRevealed: () -> Unit,
    isSelected: () -> Boolean,
    feedback: State<() -> Unit>,
    picker: State<(Boolean, Boolean) -> Unit>,
) {
    delay(350L)
    if (busyNow.value || revisionNow.value != epoch || isRevealed()) return
    onRevealed()
    feedback.value.invoke()
    picker.value.invoke(true, isSelected())
}
