/*
 * Runs the feedback deletion by id and returns any thrown exception as a failed Result.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.AuthClient

internal fun deleteFeedbackResult(token: String, feedback: AuthClient.MyFeedback): Result<Unit> {
    return runCatching { AuthClient.deleteFeedback(token, feedback.id) }
}
