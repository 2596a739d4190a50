package com.sellatro.app.store

/**
 * Only Refused carries data; the other outcomes are singletons compared by identity.
 */
sealed class LanOutcome {
    object Sent : LanOutcome()
    object Canceled : LanOutcome()
    object Fallback : LanOutcome()
    /** Failure carrying a message for the user. */
    data class Refused(val message: String) : LanOutcome()
}
