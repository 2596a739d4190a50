package com.sellatro.app.ui.pages

import android.content.Context
import androidx.compose.runtime.MutableState
import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.FileTransfer
import com.sellatro.app.store.XDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Long-lived loop for [CrossDevicePage]: animates the hero, refreshes pending file
 * transfers, registers this device, then refreshes the list every 30 s.
 */
internal suspend fun CoroutineScope.refreshLoop(
    ctx: Context,
    hero: HeroAnim,
    loading: MutableState<Boolean>,
    hint: MutableState<String>,
    devices: MutableState<List<XDevice>>,
) {
    // Runs as a child of this scope, so the hero animation is cancelled together with the refresh
    // loop.
    launch { hero.loop() }
    FileTransfer.refreshPendingAsync(ctx)
    // registration + first list off the main thread
    val reg = withContext(Dispatchers.IO) { DeviceRegistry.ensureRegistered(ctx) }
    // Cleared on both outcomes, so a failed registration never leaves the spinner showing.
    loading.value = false
    if (reg == null) hint.value = "设备列表暂时取不到，请检查网络后重试。"
    else { hint.value = ""; devices.value = reg }
    // Registration already supplied the first list, so the first heartbeat waits a full interval.
    delay(30_000)
    while (true) {
        // heartbeat returns the refreshed device list, or null when it fails
        withContext(Dispatchers.IO) { DeviceRegistry.heartbeat(ctx) }?.let { devices.value = it }
        delay(30_000)
    }
}
