/*
 * Renames a device through the account API off the main thread, then reloads the list on success
 * or shows a toast on failure.
 */
package com.sellatro.app.ui.pages

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.sellatro.app.store.AccountStore
import com.sellatro.app.store.CrossDeviceApi
import com.sellatro.app.store.XDevice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun renameDevice(
    scope: CoroutineScope, ctx: Context, d: XDevice, name: String,
    expandedId: MutableState<String>,
    selfId: String, devices: MutableState<List<XDevice>>,
    hint: MutableState<String>,
) {
    val token = AccountStore.token(ctx)
    // runCatching turns any exception from the IO call into the failure branch. The toast falls
    // back to fixed text when the exception has no message.
    runCatching { withContext(Dispatchers.IO) { CrossDeviceApi.rename(token, d.deviceId, name) } }
        .onSuccess { refreshList(scope, expandedId, ctx, selfId, devices, hint) }
        .onFailure { Toast.makeText(ctx, it.message ?: "改名失败", Toast.LENGTH_SHORT).show() }
}
