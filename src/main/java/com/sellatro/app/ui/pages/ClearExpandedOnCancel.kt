package com.sellatro.app.ui.pages

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.awaitCancellation

/** Clears the expanded device id when the coroutine is cancelled. */
internal suspend fun clearExpandedOnCancel(expandedId: MutableState<String>) {
    // The finally block is the only place the id is reset, and it runs only on cancellation.
    try { awaitCancellation() } finally { expandedId.value = "" }
}
