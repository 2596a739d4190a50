package com.sellatro.app.store

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Shared holder for the pairing digits the IME displays, published as a flow.
 */
object LanPairDigits {
    /**
     * Only touched inside synchronized methods, so state and the published flow change together.
     */
    private var state: LanPairPlan.Digits? = null

    private val flow = MutableStateFlow<String?>(null)
    val digits: StateFlow<String?> get() = flow

    /** Mint fresh digits for [pairCode], keep them and publish them. */
    @Synchronized fun show(pairCode: String): String {
        val d = LanPairPlan.randomDigits()
        // Replaces any earlier digits, so later replies are checked against these.
        state = LanPairPlan.Digits(d, pairCode)
        flow.value = d
        return d
    }

    /** Clear displayed digits, so future [answer] calls return null. */
    @Synchronized fun clear() {
        state = null
        flow.value = null
    }

    /** Hand the user's reply [n] to the current digits and republish them;
     *  null when no digits are shown. */
    @Synchronized internal fun answer(n: String): LanPairPlan.Answer? {
        val s = state ?: return null
        val a = s.answer(n)
        // StateFlow drops an equal value, so collectors see an update only when answer changed the
        // digits.
        flow.value = s.digits
        return a
    }
}
