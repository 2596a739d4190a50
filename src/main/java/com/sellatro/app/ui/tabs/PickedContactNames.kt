/*
 * Adapts readContactNames into a suspend function bound to a fixed Context, ignoring the coroutine
 * scope it receives.
 */
package com.sellatro.app.ui.tabs

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class PickedContactNames(private val ctx: Context) : suspend (CoroutineScope) -> List<String> {
    override suspend fun invoke(scope: CoroutineScope): List<String> =
        readContactNames(ctx)
}
