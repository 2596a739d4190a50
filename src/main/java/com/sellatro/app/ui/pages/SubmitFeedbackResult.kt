/*
 * Submits feedback from the current field states, trimming content and contact but not category,
 * and returns any exception as a failed Result.
 */
package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState

import com.sellatro.app.store.AuthClient

internal fun submitFeedbackResult(
    token: String,
    version: String,
    category: MutableState<String>,
    content: MutableState<String>,
    contact: MutableState<String>
): Result<Unit> = runCatching {
    AuthClient.submitFeedback(
        token,
        category.value,
        content.value.trim(),
        contact.value.trim(),
        version
    )
}
