/*
 * Models a refresh result as a renewed token, a rejection or a failure.
 */
package com.sellatro.app.store

sealed class RefreshOutcome {
    data class Renewed(val token: String) : RefreshOutcome()
    object Rejected : RefreshOutcome()
    object Failed : RefreshOutcome()
}
