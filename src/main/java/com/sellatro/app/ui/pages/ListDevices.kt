/*
 * Fetches the account's device list from CrossDeviceApi using the token.
 */
package com.sellatro.app.ui.pages

import com.sellatro.app.store.CrossDeviceApi
import com.sellatro.app.store.XDevice

internal suspend fun listDevices(token: String): List<XDevice> = CrossDeviceApi.list(token)
