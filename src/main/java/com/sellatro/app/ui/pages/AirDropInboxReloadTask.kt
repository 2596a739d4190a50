/*
 * Bundles a coroutine scope, a Context and three Compose states (the pending-transfer list, a hint
 * string and a loading flag), so invoking the object with no arguments hands all of them to
 * reload.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.PendingTransfer
import kotlinx.coroutines.CoroutineScope

internal class AirDropInboxReloadTask(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val items: MutableState<List<PendingTransfer>>,
    private val hint: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        reload(scope, ctx, items, hint, loading)
    }
}
