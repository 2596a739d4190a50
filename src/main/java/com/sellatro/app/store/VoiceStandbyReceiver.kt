/*
 * Turns standby broadcasts into session changes. Actions other than EXPIRE and STOP are ignored.
 */
package com.sellatro.app.store

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class VoiceStandbyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Rechecks the stored deadline, so an EXPIRE arriving after a renewal changes nothing.
            VoiceSessionPref.EXPIRE -> if (
                VoiceSessionPref.deadline(context) <= System.currentTimeMillis()
            ) VoiceSessionPref.setEnabled(context, false, expired = true)
            VoiceSessionPref.STOP -> VoiceSessionPref.setEnabled(context, false)
        }
    }
}
