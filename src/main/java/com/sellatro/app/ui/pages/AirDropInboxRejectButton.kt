/*
 * Renders the reject action for one pending transfer: tapping it deletes the transfer on the
 * server in a coroutine, then reloads the inbox on success or shows a toast on failure.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.PendingTransfer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun AirDropInboxRejectButton(
    scope: CoroutineScope,
    ctx: Context,
    transfer: PendingTransfer,
    rejecting: MutableState<PendingTransfer?>,
    items: MutableState<List<PendingTransfer>>,
    hint: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // rejecting is cleared at once, before the coroutine starts, so it stays null even if the
    // delete fails.
    TextButton(onClick = {
        rejecting.value = null
        scope.launch {
            // Only the server-side delete is guarded; the reload runs outside it.
            runCatching {
                withContext(Dispatchers.IO) { FileTransfer.delete(ctx, transfer.id) }
            }.onSuccess {
                // On failure nothing is reloaded, so items keep the rejected transfer.
                reload(scope, ctx, items, hint, loading)
            }.onFailure { t ->
                Toast.makeText(ctx, FileTransfer.errorText(t, "拒收失败，请重试"), Toast.LENGTH_SHORT).show()
            }
        }
    }) { Text("拒收") }
}
