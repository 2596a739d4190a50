/*
 * Treats the device as offline when it has no active network, no capabilities, or a network
 * without the internet or validated capability.
 */
package com.sellatro.app.voice.offline

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object OfflineNetwork {
    /**
     * Any exception makes this return false, so the device counts as online.
     */
    fun isOffline(ctx: Context): Boolean = runCatching {
        val connectivity = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork ?: return true
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return true
        !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)
}
