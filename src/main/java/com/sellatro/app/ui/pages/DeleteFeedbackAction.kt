/*
 * Deletes a feedback entry off the main thread, then updates the caller's list and status from the
 * Result on the calling context.
 */
package com.sellatro.app.ui.pages

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.AuthClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteFeedbackAction(
    ctx: Context,
    feedback: AuthClient.MyFeedback,
    mine: SnapshotStateList<AuthClient.MyFeedback>,
    status: MutableState<String>
) {
    val token = AccountStore.token(ctx)
    withContext(Dispatchers.IO) { deleteFeedbackResult(token, feedback) }
        .onSuccess {
            // Removing from the snapshot list recomposes its readers; remove drops only the first
            // equal element.
            mine.remove(feedback)
            status.value = "已删除"
        }
        .onFailure { status.value = it.userMessage() }
}
