/*
 * Requests a bind code for the email and captures any exception into the Result.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.AuthClient

internal fun sendBindCodeResult(email: String): Result<Unit> = runCatching { AuthClient.sendBindCode(email) }
