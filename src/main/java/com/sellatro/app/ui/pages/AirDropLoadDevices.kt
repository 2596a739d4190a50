/*
 * Registers this device through DeviceRegistry and returns the device list, with a null result
 * becoming an empty list.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.DeviceRegistry
import com.sellatro.app.store.XDevice

internal suspend fun ensureDevicesRegistered(context: android.content.Context): List<XDevice> {
    // 登记本机，并返回设备列表。
    return DeviceRegistry.ensureRegistered(context).orEmpty()
}
