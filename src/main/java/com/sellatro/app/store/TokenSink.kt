package com.sellatro.app.store

/** Persistence for the account token kept alive by [TokenRenewal]. */
interface TokenSink {
    /** The access token every API call currently presents (empty = logged out). */
    fun current(): String?

    /**
     * Persist [newToken] in place of [oldToken] iff the sink still holds
     * exactly that token. Returns whether the swap took place.
     */
    fun replace(oldToken: String, newToken: String): Boolean

    /** Clear the session iff it still holds exactly [failedToken]. */
    fun invalidate(failedToken: String)
}
