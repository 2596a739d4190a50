/*
 * Verifies a login code together with an invite code for the target, capturing any exception in a
 * failed Result.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState
import com.sellatro.app.store.AuthClient
import com.sellatro.app.store.LoginResult

suspend fun verifyInviteCodeResult(
    target: String,
    invite: InviteCodeInput,
    code: MutableState<String>,
): Result<LoginResult> = runCatching {
    // Trimming drops stray whitespace, so " 1234 " is sent as "1234".
    AuthClient.verify(target, code.value.trim(), invite.code)
}
