/*
 * Asks CrossDeviceApi to remove a device by its deviceId with the token.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.CrossDeviceApi
import com.sellatro.app.store.XDevice

internal suspend fun removeDeviceTask(token: String, d: XDevice) {
    CrossDeviceApi.remove(token, d.deviceId)
}
