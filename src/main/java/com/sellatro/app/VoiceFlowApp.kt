/*
 * On process start, passes the application context to EndpointManager and DeviceFingerprint init,
 * then calls TokenRenewal.renewIfDue after both.
 */
package com.sellatro.app

import android.app.Application
import com.sellatro.app.store.DeviceFingerprint
import com.sellatro.app.store.TokenRenewal
import com.sellatro.app.voice.EndpointManager

class VoiceFlowApp : Application() {
    override fun onCreate() {
        super.onCreate()
        EndpointManager.init(this)
        DeviceFingerprint.init(this)
        TokenRenewal.renewIfDue(this)
    }
}
