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
