/*
 * Wraps the email-binding call so any thrown exception comes back as a failed Result.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState

import com.sellatro.app.store.AuthClient

internal fun bindEmailResult(
    token: String,
    email: String,
    code: MutableState<String>
): Result<String?> = runCatching { AuthClient.bindEmail(token, email, code.value) }
