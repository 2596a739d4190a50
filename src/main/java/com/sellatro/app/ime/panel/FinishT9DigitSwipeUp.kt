package com.sellatro.app.ime.panel

import kotlinx.coroutines.Job

/**
 * Held-T9-digit swipe-up: waits for the pending decode, then types the digit
 * only if the press still belongs to the caller and the T9 letters state is
 * unchanged since the press.
 */
internal suspend fun PinyinState.finishT9DigitSwipeUp(
    calculation: Job?,
    stillOwner: () -> Boolean,
    target: Int,
    press: PinyinState.T9Press,
    digit: String,
) {
    // Wait for the pending decode so revision and candidatesRevision reflect it; null means
    // nothing is pending.
    calculation?.join()
    if (!stillOwner()) return
    // Any change since the press (new request, buffer, page, mode or host anchor) discards the
    // digit.
    if (revision != target || buffer != press.before ||
        keyboardPage != KeyboardPage.LETTERS || !t9 || englishMode ||
        stableT9HostAnchor() != press.host
    ) return
    // With a composing buffer, the candidates must belong to this request.
    if (press.before.isNotEmpty() && candidatesRevision != target) return
    onNumberKey(digit)
}
