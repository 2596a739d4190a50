/*
 * Removes one device from the signed-in account, then passes the caller's scope and state holders
 * to refreshList.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.XDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDevice(ctx: Context, d: XDevice, scope: CoroutineScope, expandedId: MutableState<String>, selfId: String, devices: MutableState<List<XDevice>>, hint: MutableState<String>) {
    val token = AccountStore.token(ctx)
    // The call runs on the IO dispatcher; any thrown error appears as a short toast with its
    // message, or fixed fallback text if null.
    runCatching { withContext(Dispatchers.IO) { removeDeviceTask(token, d) } }
        .onSuccess { refreshList(scope, expandedId, ctx, selfId, devices, hint) }
        .onFailure { Toast.makeText(ctx, it.message ?: "移除失败", Toast.LENGTH_SHORT).show() }
}
