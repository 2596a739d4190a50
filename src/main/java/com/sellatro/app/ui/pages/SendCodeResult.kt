/*
 * Asks AuthClient to send a code to the target, with any thrown exception captured as a failed
 * Result.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.AuthClient

suspend fun sendCodeResult(target: String): Result<Unit> = runCatching {
    AuthClient.sendCode(target)
}
